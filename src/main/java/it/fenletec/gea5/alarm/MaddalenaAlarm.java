/*
 * Decodes two alarm registers into lists of matching entries. One is a 32-bit register whose table
 * is built by doubling a running value, and the other is the shorter register held in
 * alarmList169. Both decoders walk their table from the highest value down, subtract every entry
 * that still fits into the remaining value, and return once it reaches zero. Each table holds
 * every bit of its range in ascending order, so this greedy subtraction yields exactly the set
 * bits.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class MaddalenaAlarm extends Alarm {

    /**
     * This list is public and built per instance like alarmList, and only getAlarmDescription169
     * reads it.
     */
    public ArrayList<SingleAlarm> alarmList169;
    public MaddalenaAlarm() {

        alarmList = new ArrayList<SingleAlarm>();

        // Each entry's value comes from its position, so adding, removing or reordering an add
        // call shifts every later value. The variable is a long so that the last doubling reaches
        // 0x80000000 without turning negative.
        long valAlarm = 0x1;
        alarmList.add(new SingleAlarm(valAlarm, "Mechanical Fraud IS"));
        valAlarm *= 2;              // 0x2
        alarmList.add(new SingleAlarm(valAlarm, "Magnetic Fraud IS"));
        valAlarm *= 2;              // 0x4
        alarmList.add(new SingleAlarm(valAlarm, "Suspected Leakage IS"));
        valAlarm *= 2;              // 0x8
        alarmList.add(new SingleAlarm(valAlarm, "Overflow IS"));
        valAlarm *= 2;              // 0x10
        alarmList.add(new SingleAlarm(valAlarm, "Backflow IS"));
        valAlarm *= 2;              // 0x20
        alarmList.add(new SingleAlarm(valAlarm, "No Consumption IS"));
        valAlarm *= 2;              // 0x40
        alarmList.add(new SingleAlarm(valAlarm, "Meter Reversed IS"));
        valAlarm *= 2;              // 0x80
        alarmList.add(new SingleAlarm(valAlarm, "Out Of Operating Temperature"));
        valAlarm *= 2;              // 0x100
        alarmList.add(new SingleAlarm(valAlarm, "Ice"));
        valAlarm *= 2;              // 0x200
        alarmList.add(new SingleAlarm(valAlarm, "Empty pipe"));
        valAlarm *= 2;              // 0x400
        alarmList.add(new SingleAlarm(valAlarm, "Low Battery Voltage IS"));
        valAlarm *= 2;              // 0x800
        alarmList.add(new SingleAlarm(valAlarm, "Low Battery Charge"));
        valAlarm *= 2;              // 0x1000
        alarmList.add(new SingleAlarm(valAlarm, "Expired Sealing Period"));
        valAlarm *= 2;              // 0x2000
        alarmList.add(new SingleAlarm(valAlarm, "Config Set To Default Value"));
        valAlarm *= 2;           // 0x4000
        alarmList.add(new SingleAlarm(valAlarm, "Metrological Wrong Checksum"));
        valAlarm *= 2;           // 0x8000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));

        // Bits 16 to 26 carry the WAS form of the descriptions at bits 0 to 10, so bit n+16 pairs
        // with bit n. Bits 27 to 31 are Not Used.
        valAlarm *= 2;           // 0x10000
        alarmList.add(new SingleAlarm(valAlarm, "Mechanical Fraud WAS"));
        valAlarm *= 2;           // 0x20000
        alarmList.add(new SingleAlarm(valAlarm, "Magnetic Fraud WAS"));
        valAlarm *= 2;           // 0x40000
        alarmList.add(new SingleAlarm(valAlarm, "Suspected Leakage WAS"));
        valAlarm *= 2;           // 0x80000
        alarmList.add(new SingleAlarm(valAlarm, "Overflow WAS"));
        valAlarm *= 2;           // 0x100000
        alarmList.add(new SingleAlarm(valAlarm, "Backflow WAS"));
        valAlarm *= 2;           // 0x200000
        alarmList.add(new SingleAlarm(valAlarm, "No Consumption WAS"));
        valAlarm *= 2;           // 0x400000
        alarmList.add(new SingleAlarm(valAlarm, "Meter Reversed WAS"));
        valAlarm *= 2;           // 0x800000
        alarmList.add(new SingleAlarm(valAlarm, "Out Of Operating Temperature WAS"));
        valAlarm *= 2;           // 0x1000000
        alarmList.add(new SingleAlarm(valAlarm, "Ice WAS"));
        valAlarm *= 2;           // 0x2000000
        alarmList.add(new SingleAlarm(valAlarm, "Empty pipe WAS"));
        valAlarm *= 2;           // 0x4000000
        alarmList.add(new SingleAlarm(valAlarm, "Low Battery Voltage WAS"));
        valAlarm *= 2;           // 0x8000000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));
        valAlarm *= 2;           // 0x10000000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));
        valAlarm *= 2;           // 0x20000000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));
        valAlarm *= 2;           // 0x40000000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));
        valAlarm *= 2;           // 0x80000000
        alarmList.add(new SingleAlarm(valAlarm, "Not Used"));

        alarmList169 = new ArrayList<SingleAlarm>();
        // Alarm register for Maddalena 169 MHz wmbus
        alarmList169.add(new SingleAlarm(0x1, "Backflow"));
        alarmList169.add(new SingleAlarm(0x2, "Leakage"));
        alarmList169.add(new SingleAlarm(0x4, "Battery low"));
        alarmList169.add(new SingleAlarm(0x8, "Generic Alarm"));
        alarmList169.add(new SingleAlarm(0x10, "Overflow"));
        alarmList169.add(new SingleAlarm(0x20, "Magnetic Fraud"));
        alarmList169.add(new SingleAlarm(0x40, "Removed / Tube Cut"));
        alarmList169.add(new SingleAlarm(0x80, "Reserved"));
    }

    public ArrayList<SingleAlarm> getAlarmDescription(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();

        // All 32 bits have an entry, so any value from 0 to 0xFFFFFFFF decodes fully. For example,
        // 0x205 gives Empty pipe, Suspected Leakage IS, Mechanical Fraud IS. Zero returns an empty
        // list on the first pass. A negative value, such as a widened negative int, fits no entry
        // and also returns an empty list.
        for (int i=alarmList.size()-1; i >=0; i--)
        {
            long val = alarmList.get(i).val;
            String desc = alarmList.get(i).desc;
            // Comparing with >= instead of a bit test gives the set bits only because the larger
            // entries have already been subtracted.
            if (alarm >= val) {
                arrayList.add(alarmList.get(i));
                alarm -= val;
            }
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }

    public ArrayList<SingleAlarm> getAlarmDescription169(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();

        // This is the same greedy walk over eight entries, and values 0 to 0xFF decode to their
        // set bits. For example, 0x12 gives Overflow, then Leakage.
        for (int i=alarmList169.size()-1; i >=0; i--)
        {
            long val = alarmList169.get(i).val;
            String desc = alarmList169.get(i).desc;
            if (alarm >= val) {
                arrayList.add(alarmList169.get(i));
                alarm -= val;
            }
            // Returning here skips the lower entries once the value is used up.
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }
}
