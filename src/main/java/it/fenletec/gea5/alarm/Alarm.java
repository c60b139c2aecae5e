/*
 * Holds the value-to-text table that each decoder subclass fills in its constructor.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class Alarm {
    public ArrayList<SingleAlarm> alarmList;
}
