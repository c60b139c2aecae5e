package it.fenletec.gea5.alarm;

import java.util.ArrayList;

/**
 * Codes here are thresholds, not bits, and the table must stay in ascending order.
 */
public class DiehlAlarm extends Alarm {

    public DiehlAlarm() {
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x1, "There has been unclipping/cutting") );
        alarmList.add(new SingleAlarm(0x2, "There is unclipping/cutting") );
        alarmList.add(new SingleAlarm(0x4, "There was fraud") );
        alarmList.add(new SingleAlarm(0x8, "There is fraud") );
        alarmList.add(new SingleAlarm(0xa, "The counter is block") );
        alarmList.add(new SingleAlarm(0x14, "There was overflow") );
        alarmList.add(new SingleAlarm(0x28, "It was shot underflow") );
        alarmList.add(new SingleAlarm(0x50, "There is backflow") );
        alarmList.add(new SingleAlarm(0x64, "There was a leak") );
        alarmList.add(new SingleAlarm(0xc8, "There is a leak") );
        alarmList.add(new SingleAlarm(0x1f40, "Generic") );
    }

    // Returns the last entry whose value is not above the given alarm code.
    public ArrayList<SingleAlarm> getAlarmDescription(int alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();
        SingleAlarm singleAlarm = new SingleAlarm(0, "");
        // Zero skips the search and returns the value-0 placeholder.
        // Example: 0x30 returns the 0x28 entry; anything above 0x1f40 returns Generic.
        if (alarm != 0) {
            for (SingleAlarm next : alarmList) {
                if (alarm < next.val) {
                    arrayList.add(singleAlarm);
                    return arrayList;
                }
                singleAlarm = next;
            }
        }
        arrayList.add(singleAlarm);
        return arrayList;
    }
}
