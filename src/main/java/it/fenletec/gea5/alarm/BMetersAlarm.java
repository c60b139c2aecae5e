/*
 * Decodes a status value and an alarm value into the list of entries whose bits are set. The
 * constructor builds both tables in ascending single-bit order. Both decoders walk them from the
 * last entry down and remove each matched value until nothing is left.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class BMetersAlarm extends Alarm {

    /**
     * This status table holds eight single bits from 0x1 to 0x80, and getAlarmStatusDescription
     * depends on their ascending order.
     */
    ArrayList<SingleAlarm> alarmListStatus = new ArrayList<SingleAlarm>();

    public BMetersAlarm() {
        // Alarm status
        alarmListStatus.add(new SingleAlarm(0x1, "Riservato") );
        alarmListStatus.add(new SingleAlarm(0x2, "Errore Hardware") );
        alarmListStatus.add(new SingleAlarm(0x4, "Allarme tensione batteria bassa.") );
        alarmListStatus.add(new SingleAlarm(0x8, "Allarme permanente") );
        alarmListStatus.add(new SingleAlarm(0x10, "Allarme temporaneo") );
        alarmListStatus.add(new SingleAlarm(0x20, "Allarme congelamento") );
        alarmListStatus.add(new SingleAlarm(0x40, "Allarme flusso inverso") );
        alarmListStatus.add(new SingleAlarm(0x80, "Allarme tubo vuoto") );

        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x1, "Tamper") );
        alarmList.add(new SingleAlarm(0x2, "Riservato") );
        alarmList.add(new SingleAlarm(0x4, "Riservato") );
        alarmList.add(new SingleAlarm(0x8, "Riservato") );
        alarmList.add(new SingleAlarm(0x10, "Installazione inversa") );
        alarmList.add(new SingleAlarm(0x20, "Tubo vuoto") );
        alarmList.add(new SingleAlarm(0x40, "Congelamento") );
        alarmList.add(new SingleAlarm(0x80, "Superamento portata massima") );
        alarmList.add(new SingleAlarm(0x100, "Perdita") );
        alarmList.add(new SingleAlarm(0x200, "Burst") );
        alarmList.add(new SingleAlarm(0x400, "Flusso inverso") );
        alarmList.add(new SingleAlarm(0x800, "Nessun consumo") );
        alarmList.add(new SingleAlarm(0x1000, "Reset") );
        alarmList.add(new SingleAlarm(0x2000, "Temperatura eccessiva") );
        alarmList.add(new SingleAlarm(0x4000, "Riservato") );
        alarmList.add(new SingleAlarm(0x8000, "Batteria (icona display)") );
        alarmList.add(new SingleAlarm(0x10000, "Frode NFC") );
        alarmList.add(new SingleAlarm(0x20000, "RTC") );
    }

    public ArrayList<SingleAlarm> getAlarmStatusDescription(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<>();

        // This is greedy subtraction: any entry not above what remains is taken. Within 0..0xFF
        // this picks out each set bit. For example, 0x85 takes 0x80, then 0x4, then 0x1, which
        // gives Allarme tubo vuoto, Allarme tensione batteria bassa., Riservato.
        for (int i=alarmListStatus.size()-1; i >=0; i--)
        {
            long val = alarmListStatus.get(i).val;
            String desc = alarmListStatus.get(i).desc;
            if (alarm >= val) {
                arrayList.add(alarmListStatus.get(i));
                alarm -= val;
            }
            // The method returns as soon as the value is used up, and an input of zero gives an
            // empty list.
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }

    /**
     * Decodes alarmList bit by bit, highest entry first. Example: 0x105 gives Perdita, Riservato
     * (0x4), Tamper. It returns as soon as no bits remain.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(long alarm)
    {
        ArrayList<SingleAlarm> arrayList = new ArrayList<SingleAlarm>();

        for (int i=alarmList.size()-1; i >=0; i--)
        {
            long val = alarmList.get(i).val;
            String desc = alarmList.get(i).desc;
            // Unlike the status decoder, this tests the bit itself, and subtracting a matched
            // single-bit value clears just that bit.
            if ((alarm & val) != 0) {
                arrayList.add(alarmList.get(i));
                alarm -= val;
            }
            // Bits above 0x20000 are never cleared, so such a value runs the loop to the end. For
            // example, 0x40001 still yields Tamper.
            if (alarm == 0) {
                return arrayList;
            }
        }
        return arrayList;
    }
}
