package com.honeywell.aidc;

/**
 * Stand-in for the Honeywell AIDC scanner SDK (not served by any registry).
 */
public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
