/*
 * Plain JUnit checks of AlarmManage. getAlarmDescription maps an alarm word and a manufacturer
 * code to SingleAlarm entries, and getStatusDescription does the same for a status word;
 * descriptions() keeps only each entry's text, in order.
 */
package it.fenletec.gea5.alarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AlarmManageTest {
    private final AlarmManage manage = new AlarmManage();

    private static List<String> descriptions(List<SingleAlarm> alarms) {
        List<String> out = new ArrayList<>();
        for (SingleAlarm alarm : alarms) {
            out.add(alarm.desc);
        }
        return out;
    }

    @Test
    public void alarmWordsAreDescribedPerManufacturer() {
        // The same word gives different texts for MAD and MAD169, so the manufacturer code is
        // matched as a whole string.
        assertEquals(List.of("Suspected Leakage IS", "Mechanical Fraud IS"), descriptions(manage.getAlarmDescription(5, "MAD")));
        assertEquals(List.of("Battery low", "Backflow"), descriptions(manage.getAlarmDescription(5, "MAD169")));
        assertEquals(List.of("It was shot underflow"), descriptions(manage.getAlarmDescription(0x30, "DME")));
        assertEquals(List.of("There is backflow"), descriptions(manage.getAlarmDescription(0x50, "DME")));
        assertEquals(List.of("(BU) Burst", "(LB) Low battery", "(T) Tamper"), descriptions(manage.getAlarmDescription(0x821, "WTT")));
        assertEquals(List.of("Perdita", "Riservato", "Tamper"), descriptions(manage.getAlarmDescription(0x105, "BMT")));
        assertEquals(List.of("Battery_Alarm", "Previous_Backflow_Monthly_Alarm"), descriptions(manage.getAlarmDescription(0x04000100, "ITU")));
        // An unknown manufacturer gives an empty list.
        assertEquals(List.of(), descriptions(manage.getAlarmDescription(5, "XYZ")));
    }

    @Test
    public void bitsWithoutAnEntryAddNoAlarm() {
        // Set bits that have no entry are skipped, and the known ones are still listed.
        assertEquals(List.of("Battery_Alarm"), descriptions(manage.getAlarmDescription(0x04400000, "ITU")));
        assertEquals(List.of("Tamper"), descriptions(manage.getAlarmDescription(0x40001, "BMT")));
    }

    @Test
    public void statusIsDescribedForBMetersOnly() {
        assertEquals(List.of("Allarme flusso inverso", "Allarme tensione batteria bassa."), descriptions(manage.getStatusDescription(0x44, "BMT")));
        // Any code other than BMT gets a single placeholder entry whose val keeps the raw status
        // word (0x44 here).
        List<SingleAlarm> other = manage.getStatusDescription(0x44, "MAD");
        assertEquals(List.of("status error not implemented"), descriptions(other));
        assertEquals(0x44, other.get(0).val);
    }
}
