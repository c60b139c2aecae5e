package it.fenletec.gea5.common.reading;

import java.io.Serializable;

/**
 * Free-text search of the readings. Each non-empty field becomes a LIKE filter in
 * ReadingsDAO; null or empty fields are ignored. Serializable because ReadingFilters is.
 */
public class ReadingSearchParams implements Serializable {
    public String nominativo;
    public String codiceUtente;
    public String pdr;
    public String matricola;
    public String progressiveOrder;

    public ReadingSearchParams() {
    }
}
