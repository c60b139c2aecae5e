/*
 * Holds the field name and required flag of an act list entry in a reading form, as public fields.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewActList extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;

    public ReadingConfigViewActList(){};
    public  ReadingConfigViewActList(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
    };
}
