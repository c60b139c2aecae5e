package it.fenletec.gea5.config.reading;

/**
 * NFC tag check section.
 */
public class ReadingConfigViewCheckTag extends ReadingConfigView {
    public boolean IsRequired;

    public ReadingConfigViewCheckTag(){};
}
