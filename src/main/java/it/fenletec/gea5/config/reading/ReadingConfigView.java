package it.fenletec.gea5.config.reading;

import java.io.Serializable;

/**
 * Base of every view of a reading-form configuration. Views travel in fragment arguments and
 * extras, so they and every field of their subclasses must be serializable.
 */
public abstract class ReadingConfigView implements Serializable {
    public String Label;
    /**
     * OrderNumber of the view; it links the view to ActivityEntity.activity_number. Starts at 0
     * because the parser sets it only for some views, and it is compared with int values.
     */
    public Integer FieldOrder = 0;
    /**
     * 0 when the view carries a CloseJob tag, 1 otherwise.
     */
    public int FieldClose = 1;
}
