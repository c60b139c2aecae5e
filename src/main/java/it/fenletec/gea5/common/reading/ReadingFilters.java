/*
 * Holds the reading list's filter toggles and choice lists, search parameters, paging bounds and
 * the column filters of the double list as one serialisable object. clearAll() returns the
 * criteria to empty values. isFilterEnabled() reports whether any of the toggles, lists or values
 * it checks is active.
 */
package it.fenletec.gea5.common.reading;

import it.fenletec.gea5.db.entities.CaricoTerminale;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serialisation succeeds only if caricoTerminale and searchParams are serialisable too, since they
 * are written with this object.
 */
public class ReadingFilters  implements Serializable {

    public static final String END_DATE_WITHOUT_EXPIRATION = "endDateWithoutExpiration";

    public boolean mostraNonTrattati;
    public boolean showFirstReadingDone;
    public boolean showOutOfPLan;
    public boolean civiciPari;
    public boolean civiciDispari;
    public boolean avvisiRilasciati;
    public boolean avvisiDaRilasciare;
    public boolean showAppointments;
    public boolean showRadioCode;
    public boolean showNoRadioCode;
    public boolean showOnlyRead;
    public boolean includiAccessibili;
    public Date avvisoDate; //Data Avviso Programmato
    public boolean avvisiWithoutDate; //switch avviso programmato mai rilasciato
    public String mTimeEnd; //Hora finito
    public String mDateEnd; //Data finito

    public boolean showSostituzioni;

    public List<String> enteIds;
    public List<String> fornituraIds;
    public List<String> periodicitaIds;
    public List<String> accessibilitaIds;
    public List<String> localitaIds;
    public List<String> indirizzoIds;
    public CaricoTerminale caricoTerminale;

    public ReadingSearchParams searchParams = new ReadingSearchParams();

    /**
     * Paging window written by ReadingLoader before each page fetch. clearAll() sets limitOffset
     * to -1.
     */
    public int limitOffset;
    public int limitCount;

    //Filtri incolonnati dello scroll della lista doppia
    public int enteId;
    public String ente;
    public String zona;
    public String localita;
    public String comune;
    public String indirizzo;
    public String civico;
    public int progressivo;
    public int sequenza;
    public int lettura_id;

    /**
     * An empty string means no meter-state filter.
     */
    public String statoContatoreFilter;
    public int sortType;

    public ReadingFilters() {
    }

    /**
     * Strings become empty rather than null, and limitOffset becomes -1. limitCount and
     * showSostituzioni keep their values.
     */
    public void clearAll() {
        mostraNonTrattati = false;
        showFirstReadingDone = false;
        showOutOfPLan = false;
        showAppointments = false;
        civiciPari = false;
        civiciDispari = false;
        showOnlyRead = false;
        showRadioCode = false;
        showNoRadioCode = false;
        avvisiDaRilasciare = false;
        avvisiRilasciati = false;
        includiAccessibili = false;
        enteIds = null;
        fornituraIds = null;
        periodicitaIds = null;
        accessibilitaIds = null;
        localitaIds = null;
        indirizzoIds = null;
        avvisoDate = null;
        avvisiWithoutDate = false;
        mTimeEnd = null;
        mDateEnd = null;

        caricoTerminale = null;

        searchParams = new ReadingSearchParams();
        limitOffset = -1;

        enteId = 0;
        ente = "";
        zona = "";
        localita = "";
        comune = "";
        indirizzo = "";
        civico = "";
        progressivo = 0;
        sequenza = 0;
        lettura_id = 0;

        statoContatoreFilter = "";
        sortType = 0;
    }

    /**
     * A null or empty list or string counts as unset. enteIds, localitaIds, indirizzoIds,
     * showOutOfPLan, avvisiWithoutDate, mTimeEnd, showSostituzioni, searchParams and the column
     * filters never make this return true.
     */
    public boolean isFilterEnabled() {

        return (accessibilitaIds != null && accessibilitaIds.size() > 0)
            || (fornituraIds != null && fornituraIds.size() > 0)
            || civiciDispari
            || civiciPari
            || avvisiRilasciati
            || avvisiDaRilasciare
            || showFirstReadingDone
            || mostraNonTrattati
            || (periodicitaIds != null && periodicitaIds.size() > 0)
            || (mDateEnd != null && !mDateEnd.isEmpty())
            || showAppointments
            || showRadioCode
            || showNoRadioCode
            || showOnlyRead
            || includiAccessibili
            || (avvisoDate != null)
            || caricoTerminale != null
            || (statoContatoreFilter != null && statoContatoreFilter.isEmpty() == false)
            ;
    }


}
