package it.fenletec.gea5.config.reading;

/**
 * Warehouse serial field: FieldName becomes the activity name, articolo is the warehouse article
 * the typed serial must belong to.
 */
public class ReadingConfigViewMagazzino extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;
    public String articolo;

    public ReadingConfigViewMagazzino(){};
}
