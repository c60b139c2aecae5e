package it.fenletec.gea5.config.reading;

/**
 * Consumables section; IsRequired starts false and the parser never sets it.
 */
public class ReadingConfigViewMagazzinoConsumabili extends ReadingConfigView {
    public boolean IsRequired;

    public ReadingConfigViewMagazzinoConsumabili(){};
}
