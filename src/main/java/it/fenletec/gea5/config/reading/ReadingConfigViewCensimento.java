/*
 * Holds the settings of one census field in a reading form as public fields. The three-argument
 * constructor fills the name, the required flag and the default value, and the remaining boolean
 * flags start false.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCensimento extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;
    public String FieldNameDefault;
    public String FieldCode;
    public boolean IsEmpty = false;
    public boolean IsIndented = false;
    public boolean ignoreIfEqualsDefault = false;
    public boolean IsFocusRequested = false;

    public ReadingConfigViewCensimento(){};
    public  ReadingConfigViewCensimento(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
        this.IsRequired = IsRequired;
        this.FieldNameDefault = FieldNameDefault;
    };
}
