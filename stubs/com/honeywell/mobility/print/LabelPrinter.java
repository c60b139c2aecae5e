package com.honeywell.mobility.print;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the Honeywell mobility print SDK (not served by any registry). The label printer
 * is a device: this one keeps what it was sent (label name and variables as text) and reports
 * the job's steps to its listeners.
 */
public class LabelPrinter {

    public static class ExtraSettings {
        public void setContext(Context context) {
        }
    }

    public static class VarDictionary extends TreeMap<String, String> {
    }

    private final String uri;
    private final List<PrintProgressListener> listeners = new ArrayList<>();
    private final StringBuilder sent = new StringBuilder();
    private boolean connected;

    public LabelPrinter(String profile, String printerId, String uri, ExtraSettings settings) {
        this.uri = uri;
    }

    public void addPrintProgressListener(PrintProgressListener listener) {
        listeners.add(listener);
    }

    /** Only a Bluetooth address ("bt://" + MAC) can be reached. */
    public void connect() throws LabelPrinterException {
        if (uri == null || !uri.matches("bt://([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            throw new LabelPrinterException("Cannot connect to " + uri);
        }
        connected = true;
    }

    public void writeLabel(String label, VarDictionary vars) throws LabelPrinterException {
        if (!connected) {
            throw new LabelPrinterException("Not connected");
        }
        notifyProgress(PrintProgressEvent.START_DOCUMENT);
        sent.append(label).append(vars).append('\n');
        notifyProgress(PrintProgressEvent.END_DOCUMENT);
    }

    public void flush() {
        notifyProgress(PrintProgressEvent.COMPLETE);
    }

    public int getBytesWritten() {
        return sent.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    public void disconnect() {
        connected = false;
    }

    public void close() {
        notifyProgress(PrintProgressEvent.FINISHED);
    }

    private void notifyProgress(int type) {
        for (PrintProgressListener listener : listeners) {
            listener.receivedStatus(new PrintProgressEvent(type));
        }
    }
}
