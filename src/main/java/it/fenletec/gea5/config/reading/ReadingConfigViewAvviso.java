package it.fenletec.gea5.config.reading;

/**
 * Release-notice section; CounterPhotoRequired is the number of photos, in any of the slots, that
 * must be taken before the notice can be released.
 */
public class ReadingConfigViewAvviso extends ReadingConfigView {
    public boolean IsRequired;
    public int CounterPhotoRequired;

    public ReadingConfigViewAvviso(){};
}
