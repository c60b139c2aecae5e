package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Honeywell AIDC scanner SDK (not served by any registry). The reader keeps its
 * listeners; a read of the device comes in through {@link #read}.
 */
public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private boolean claimed;

    /**
     * Never fails in this stub, unlike the SDK, whose claim throws ScannerUnavailableException
     * when the scanner cannot be taken.
     */
    public void claim() throws ScannerUnavailableException {
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    public void close() {
        claimed = false;
    }

    /**
     * These setters ignore every property here, while the SDK applies them and throws
     * UnsupportedPropertyException for unsupported ones.
     */
    public void setProperty(String name, String value) throws UnsupportedPropertyException {
    }

    public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
    }

    public void setProperty(String name, int value) throws UnsupportedPropertyException {
    }

    public void setProperties(Map<String, Object> properties) {
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("scanner not claimed");
        }
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    /** The device read a code: every listener gets it. */
    public void read(BarcodeReadEvent event) {
        for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
            listener.onBarcodeEvent(event);
        }
    }
}
