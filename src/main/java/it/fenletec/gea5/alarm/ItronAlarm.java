/*
 * Decodes an alarm value into the named entries whose bits are set, scanning the table from the
 * highest bit down. The table covers bits 8 to 21 and 24 to 31, and bits 0 to 7, 22 and 23 have no
 * entry.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class ItronAlarm extends Alarm {

    public ItronAlarm() {

        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x100L, "Previous_Backflow_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x200L, "Previous_Leakage_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x400L, "Previous_Peak_Flow_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x800L, "Previous_Temp_Above_TH_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x1000L, "Previous_Temp_Below_TH_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x2000L, "Previous_Vol_Above_TH_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x4000L, "Previous_Vol_Below_TH_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x8000L, "Previous_AIP_Monthly_Alarm") );
        alarmList.add(new SingleAlarm(0x10000L, "Previous_Backflow_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x20000L, "Previous_Leakage_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x40000L, "Previous_Peak_Flow_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x80000L, "Previous_Temp_Above_TH_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x100000L, "Previous_Temp_Below_TH_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x200000L, "Previous_AIP_Daily_Alarm") );
        alarmList.add(new SingleAlarm(0x1000000L, "Reversed_Alarm") );
        alarmList.add(new SingleAlarm(0x2000000L, "Meter_Blocked_Alarm") );
        alarmList.add(new SingleAlarm(0x4000000L, "Battery_Alarm") );
        alarmList.add(new SingleAlarm(0x8000000L, "BrokenPipe_Alarm") );
        alarmList.add(new SingleAlarm(0x10000000L, "Tamper_Alarm") );
        alarmList.add(new SingleAlarm(0x20000000L, "Removal_Alarm") );
        alarmList.add(new SingleAlarm(0x40000000L, "WMBUS_Credit_Alarm") );
        // The L suffix keeps this value positive. As a plain int literal, 0x80000000 is negative
        // and would widen to a long with all its upper bits set.
        alarmList.add(new SingleAlarm(0x80000000L, "NFC_ALARM") );
    }

    public ArrayList<SingleAlarm> getAlarmDescription(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();

        for (int i=alarmList.size()-1; i >=0; i--)
        {
            long val = alarmList.get(i).val;
            String desc = alarmList.get(i).desc;
            // A bit test followed by subtracting the single-bit value clears exactly the matched
            // bit.
            if ((alarm & val) != 0) {
                arrayList.add(alarmList.get(i));
                alarm -= val;
            }
            // A set bit with no entry is never cleared, so the loop then runs to the end, but the
            // matches are still returned. For example, 0x1000301 gives Reversed_Alarm,
            // Previous_Leakage_Monthly_Alarm, Previous_Backflow_Monthly_Alarm.
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }
}
