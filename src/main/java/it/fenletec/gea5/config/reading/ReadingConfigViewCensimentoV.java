/*
 * Same shape as ReadingConfigViewCensimento without the empty and ignore-if-default flags: public
 * fields, with the three-argument constructor setting the name, the required flag and the default
 * value.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCensimentoV extends ReadingConfigView {

    public String FieldName;
    public boolean IsRequired;
    public String FieldNameDefault;
    public String FieldCode;
    public boolean IsIndented = false;
    public boolean IsFocusRequested = false;

    public ReadingConfigViewCensimentoV(){};
    public  ReadingConfigViewCensimentoV(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
        this.IsRequired = IsRequired;
        this.FieldNameDefault = FieldNameDefault;
    };
}
