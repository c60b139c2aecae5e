/*
 * Maps a status value to one text by exact match, without splitting it into bits, so a combination
 * such as 0x0C falls to the default and reads "Status 12 unknown". Unlike the other decoders, it
 * does not extend Alarm.
 */
package it.fenletec.gea5.alarm;

public class AxiomaAlarm {

    public String getAlarmDescription(int cpStatus)
    {
        switch (cpStatus) {
            case 0x04:
                return "Low Battery";
            case 0x08:
                return "Hardware error / tamper";
            case 0x10:
                return "Empty spool / negative flow / leakage / burst / freeze";
            case 0x20:
                return "Leakage";
            case 0x60:
                return "Negative flow";
            case 0x80:
                return "Freeze";
            case 0xa0:
                return "Burst";
            default:
                return "Status "+ cpStatus +" unknown";
        }
    }
}
