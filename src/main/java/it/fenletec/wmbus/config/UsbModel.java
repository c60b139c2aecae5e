/*
 * Lists USB models, each with a display label in value.
 */
package it.fenletec.wmbus.config;

public enum UsbModel {
    MADDALENA_169("Maddalena 169"), NO_RADIO("No USB");

    public final String value;

    UsbModel(String value) {
        this.value = value;

    }
}
