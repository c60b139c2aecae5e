package it.fenletec.gea5.config.reading;

/**
 * Release-notice section; CounterPhotoRequired is the number of photo slots, from 1, that must
 * hold a photo before the notice can be released.
 */
public class ReadingConfigViewAvviso extends ReadingConfigView {
    public boolean IsRequired;
    public int CounterPhotoRequired;

    public ReadingConfigViewAvviso(){};
}
