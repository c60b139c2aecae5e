/*
 * Receives undecodable frames with arrival time, hex and any serial found.
 */
package it.fenletec.walk_by.bluetooth;

import java.util.Date;

public interface SnifferCallback {
    void sniffer(Date when, String hexArrived, String radioSerialNumber);
}
