/*
 * Decodes an alarm value into entries from a 16-entry table that covers bits 0 to 15, one bit each
 * in ascending order.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class WatertechAlarm extends Alarm {

    public WatertechAlarm() {
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x1, "(T) Tamper") );
        alarmList.add(new SingleAlarm(0x2, "(PUS) Failed to Communicate with device") );
        alarmList.add(new SingleAlarm(0x4, "(BF) Back flow") );
        alarmList.add(new SingleAlarm(0x8, "(L) Leak Alarm") );
        alarmList.add(new SingleAlarm(0x10, "(RF) Poor RF Performance ") );
        alarmList.add(new SingleAlarm(0x20, "(LB) Low battery") );
        alarmList.add(new SingleAlarm(0x40, "(FP) Field programming detected") );
        alarmList.add(new SingleAlarm(0x80, "(S) system alert") );
        alarmList.add(new SingleAlarm(0x100, "(-C°) Temperature alert") );
        alarmList.add(new SingleAlarm(0x200, "(Tilt) Tilt alert") );
        alarmList.add(new SingleAlarm(0x400, "(Qmax)") );
        alarmList.add(new SingleAlarm(0x800, "(BU) Burst") );
        alarmList.add(new SingleAlarm(0x1000, "(EP) Empty Pipe") );
        alarmList.add(new SingleAlarm(0x2000, "(SDLB) Slave device low battery") );
        alarmList.add(new SingleAlarm(0x4000, "(INVR) Invalid read from slave device") );
        alarmList.add(new SingleAlarm(0x8000, "Reserved") );
    }


    public ArrayList<SingleAlarm> getAlarmDescription(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();

        // Walks from the highest entry down and takes each one that fits into what remains. Every
        // bit up to 0x8000 has an entry, so values 0 to 0xFFFF decode to their set bits. For
        // example, 0x1808 takes 0x1000, 0x800 and 0x8, which gives the (EP), (BU) and (L) entries.
        for (int i=alarmList.size()-1; i >=0; i--)
        {
            long val = alarmList.get(i).val;
            String desc = alarmList.get(i).desc;
            if (alarm >= val) {
                arrayList.add(alarmList.get(i));
                alarm -= val;
            }
            // Zero gives an empty list on the first pass, and any other value returns once its
            // last set bit is used.
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }
}
