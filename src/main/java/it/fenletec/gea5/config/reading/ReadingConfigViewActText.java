/*
 * Holds the settings of one act text field in a reading form as public fields; the flags start
 * false and the string fields stay null until assigned.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewActText extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;
    public String FieldCode;
    public boolean IsEmpty = false;
    public boolean IsIndented = false;
    public boolean IsFocusRequested = false;
    public String FieldNameDefault;

    public ReadingConfigViewActText(){};
    public  ReadingConfigViewActText(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
    };
}
