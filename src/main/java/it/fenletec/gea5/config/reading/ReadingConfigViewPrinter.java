/*
 * Holds whether the printer step of a reading is required and the content to print.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewPrinter extends ReadingConfigView {
    public boolean IsRequired;
    public String PrintContent;

    public ReadingConfigViewPrinter(){};
    public  ReadingConfigViewPrinter(boolean IsRequired){
        this.IsRequired = IsRequired;
    };
}
