/*
 * Holds the field name, the required flag and the IsFVSelect flag of a report field in a reading
 * form.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewSegnalazioni extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;
    public boolean IsFVSelect;

    public ReadingConfigViewSegnalazioni(){};
    public  ReadingConfigViewSegnalazioni(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
    };
}
