package it.fenletec.gea5.common;

/**
 * Build name shown next to the version code on the main menu. Each constant carries a
 * human-readable label in value.
 */
public enum BuildName {
    PRODUCTION("Production");

    public final String value;

    BuildName(String value) {
        this.value = value;
    }
}
