package com.honeywell.mobility.print;

/**
 * Stand-in for the Honeywell mobility print SDK (not served by any registry).
 */
public interface PrintProgressListener {
    void receivedStatus(PrintProgressEvent event);
}
