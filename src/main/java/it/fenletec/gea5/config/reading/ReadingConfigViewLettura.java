package it.fenletec.gea5.config.reading;

/**
 * Reading value field; LastReading shows the previous reading next to it.
 */
public class ReadingConfigViewLettura extends ReadingConfigView {
    public boolean LastReading;

    public ReadingConfigViewLettura(){};
}
