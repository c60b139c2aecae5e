/*
 * Holds the photo-step settings of a reading as public fields: whether the photo is required, its
 * index and resolution, and which overlays are drawn on it in which colours.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewPhoto extends ReadingConfigView {
    public boolean isRequired = false;
    public boolean isFotoAvviso = false;
    public int PhotoIndex;
    public int ImageResolution;

    public boolean addPdrInfoOverlay;
    public boolean addRegNumberInfoOverlay;
    public boolean addNewRegNumberInfoOverlay;
    public boolean addTimestampOverlay;
    public boolean addGpsInfoOverlay;
    public boolean addDeviceInfoOverlay;
    public boolean addReadingOverlay;
    /**
     * Packed as 0xAARRGGBB, so the leading ff gives full alpha.
     */
    public int foregroundOverlayColor = 0xff00ff00;
    public int backgroundOverlayColor = 0xff000000;
    public String addRilevazioneOverlay;
    public String addCustomOverlay;
}
