package it.fenletec.wmbus;

/**
 * A data record of a decoded telegram, as jMBus decodes it. Extending jMBus's record makes its
 * Description enum (VOLUME, ENERGY, ERROR_FLAGS, ...) reachable as DataRecord.Description; every
 * value is read from the decoded record.
 */
public class DataRecord extends org.openmuc.jmbus.DataRecord {
    private final org.openmuc.jmbus.DataRecord record;

    DataRecord(org.openmuc.jmbus.DataRecord record) {
        this.record = record;
    }

    @Override
    public Description getDescription() {
        return record.getDescription();
    }

    @Override
    public Double getScaledDataValue() {
        return record.getScaledDataValue();
    }

    @Override
    public int getTariff() {
        return record.getTariff();
    }

    @Override
    public org.openmuc.jmbus.DlmsUnit getUnit() {
        return record.getUnit();
    }

    @Override
    public long getStorageNumber() {
        return record.getStorageNumber();
    }

    @Override
    public int getMultiplierExponent() {
        return record.getMultiplierExponent();
    }

    @Override
    public FunctionField getFunctionField() {
        return record.getFunctionField();
    }

    @Override
    public Object getDataValue() {
        return record.getDataValue();
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
