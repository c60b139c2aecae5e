package it.fenletec.walk_by.bluetooth.entity;

import it.fenletec.wmbus.DataRecord;

/**
 * One reading decoded from a radio telegram: the meter's serial, the scaled value as text, the
 * tariff it belongs to and whether it is a VOLUME or an ENERGY record.
 */
public class WalkByModel {
    private final String manufacturerId;
    private final String serial;
    private final String value;
    private final int tariff;
    private final DataRecord.Description description;

    public WalkByModel(String manufacturerId, String serial, String value, int tariff, DataRecord.Description description) {
        this.manufacturerId = manufacturerId;
        this.serial = serial;
        this.value = value;
        this.tariff = tariff;
        this.description = description;
    }

    public String getSerial() {
        return serial;
    }

    public String getValue() {
        return value;
    }

    public int getTariff() {
        return tariff;
    }

    public DataRecord.Description getDescription() {
        return description;
    }
}
