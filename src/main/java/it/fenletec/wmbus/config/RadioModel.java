/*
 * Lists the radio models, each carrying a display label in its public value field.
 */
package it.fenletec.wmbus.config;

public enum RadioModel {
    MADDALENA_169("Maddalena 169"),
    MADDALENA("Maddalena"), MADDALENA_ARROW_COLLECT("Maddalena Arrow Collect"),
    MADDALENA_UNICO("Maddalena UniCo"),
    MBWBLUE("Mbwblue"), NO_RADIO("No radio"), ;

    public final String value;


    RadioModel(String value) {
        this.value = value;

    }
}
