package it.fenletec.gea5.model;

/**
 * Reading counters of the selected address, as counted by
 * ReadingsDAO.getCounterTotalDoneForAddress: mCounterTotal readings in all, mCounterDone of
 * them already read.
 */
public class CounterReading {
    public int mCounterTotal;
    public int mCounterDone;

    public CounterReading() {
    }
}
