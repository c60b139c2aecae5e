package com.honeywell.mobility.print;

/**
 * Stand-in for the Honeywell mobility print SDK (not served by any registry).
 */
public class LabelPrinterException extends Exception {
    public LabelPrinterException(String message) {
        super(message);
    }
}
