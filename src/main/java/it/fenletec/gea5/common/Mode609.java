package it.fenletec.gea5.common;

/**
 * Customer mode fixed at build time (BuildConfig.mode609). A2A builds hide or relax some reading
 * sections and photo rules; every other build behaves as STANDARD.
 */
public enum Mode609 {
    A2A,
    STANDARD
}
