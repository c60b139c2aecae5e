/*
 * Pairs a value with its text. The decoders return the table's own instances, not copies.
 */
package it.fenletec.gea5.alarm;

public class SingleAlarm {
    public long val;
    public String desc;

    public SingleAlarm(long value, String description) {
        val = value;
        desc = description;
    }
}
