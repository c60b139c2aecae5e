package com.honeywell.aidc;

/**
 * Stand-in for the Honeywell AIDC scanner SDK (not served by any registry).
 */
public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
