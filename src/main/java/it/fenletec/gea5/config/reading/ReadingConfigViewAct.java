/*
 * Holds the display settings of one act field in a reading form as public fields with defaults,
 * plus a nested type that pairs a field name with a code for the field's regular-expression rules.
 */
package it.fenletec.gea5.config.reading;

import java.io.Serializable;
import java.util.List;

public class ReadingConfigViewAct extends ReadingConfigView {
    public String FieldName;
    public boolean IsRequired;
    public boolean IsEmpty = false;
    public boolean IsIndented = false;
    public boolean QrCode = false;
    public boolean IsFocusRequested = false;
    public String defaultValueField;
    public String FieldChoiceA;
    public String FieldChoiceB;
    public String TypeAct;
    public String TextType;
    public List<RegularExpression> regularExpressions;

    public ReadingConfigViewAct(){};
    public  ReadingConfigViewAct(String FieldName, boolean IsRequired, String FieldNameDefault){
        this.FieldName = FieldName;
    };

    /**
     * Serializable pair of a field name and a code; instances make up the regularExpressions list.
     */
    public static class RegularExpression implements Serializable
    {
        public String fieldName;
        public String code;
    }
}
