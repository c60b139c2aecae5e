/*
 * Picks a decoder from the manufacturer code and returns the entries that match an alarm or status
 * value. A new decoder, with all its tables, is built on every call.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AlarmManage {

    /**
     * An unknown code gives an empty list, and a null code throws NullPointerException from the
     * string switch.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm, String man)
    {
        switch (man) {
            case "DME":
                return new DiehlAlarm().getAlarmDescription(alarm);
            case "MAD":
                return new MaddalenaAlarm().getAlarmDescription(alarm);
            case "MAD169":
                return new MaddalenaAlarm().getAlarmDescription169(alarm);
            case "WTT":
                return new WatertechAlarm().getAlarmDescription(alarm);
            case "BMT":
                return new BMetersAlarm().getAlarmDescription(alarm);
            case "ITU":
                return new ItronAlarm().getAlarmDescription(alarm);
            default:
                return new ArrayList<SingleAlarm>();
        }
    }

    public ArrayList<SingleAlarm> getStatusDescription(int status, String man)
    {
        switch (man) {
            case "BMT":
                return new BMetersAlarm().getAlarmStatusDescription(status);
            default:
                // Other codes get one entry that holds the raw status and a fixed text, so the
                // result is never empty.
                ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();
                arrayList.add(new SingleAlarm(status, "status error not implemented"));
                return arrayList;
        }
    }
}
