package it.fenletec.gea5.logger;

/**
 * The user actions reported to the server together with the app version (LoggerVersionAppTask).
 * The name is what the server receives.
 */
public enum ActionType {
    TRASMISSIONE_COMPLETA,
    TRASMISSIONE_SENZA_NON_LETTURE,
    RIPRISTINA_DATI,
    SVUOTA_DATABASE,
    RIMANDA_LETTURE_GIA_TRASMESSE
}
