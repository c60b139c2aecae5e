package it.fenletec.gea5.model;

/**
 * Reading counters of the selected address, as counted by
 * ReadingsDAO.getCounterTotalDoneForAddress: mCounterTotal readings in all, getmCounterDone of
 * them already read (a field, despite its name).
 */
public class CounterReading {
    public int mCounterTotal;
    public int getmCounterDone;

    public CounterReading() {
    }
}
