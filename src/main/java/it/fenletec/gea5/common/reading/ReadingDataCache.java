/*
 * Serves lookup lists for reading screens. Locazioni, cataloghi and rilevazione types are memoised
 * in static fields until clearCache() runs, while the segnalazione lookups go straight to
 * ReadingsDAO on each call. Locazioni and cataloghi are keyed by ente id and a second value joined
 * with an underscore. Rilevazione types are loaded whole on first use.
 */
package it.fenletec.gea5.common.reading;

import android.util.Log;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.SQLUtils;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.HashMap;
import java.util.List;

public class ReadingDataCache {

    private static HashMap<String, List<Segnalazione>> cachedSegnalazioni;
    private static HashMap<String, List<Locazione>> cachedLocazioni;
    private static HashMap<String, List<Catalogo>> cachedCataloghi;
    private static List<TipoRilevazione> tipiRilevazione;

    static {
        cachedSegnalazioni = new HashMap<>();
        cachedLocazioni = new HashMap<>();
        cachedCataloghi = new HashMap<>();
    }

    /**
     * Replaces the maps instead of clearing them and nulls the types, so the next lookup reloads
     * from the database. The SQLUtils cache is cleared at the same time.
     */
    public static void clearCache() {

        cachedSegnalazioni = new HashMap<>();
        cachedLocazioni = new HashMap<>();
        cachedCataloghi = new HashMap<>();
        tipiRilevazione = null;
        SQLUtils.clearCache();
    }
 
    // Le seguenti funzioni leggono da db, non da cache

    public static List<Segnalazione> getSegnalazioniForSpinner(int ente_id, int sede_id, String fornitura,int flag_speciale, int flag_cliente, int flag_edwh, int flag_mail, int flag_telefono, int flag_sms) {
        List<Segnalazione> items = ReadingsDAO.getSegnalazioniForSpinner(ente_id, sede_id, fornitura, flag_speciale, flag_cliente, flag_edwh, flag_mail, flag_telefono, flag_sms);
        return items;
    }

    public static List<Segnalazione> hasSegnalazioneLetturaFacoltativa(int ente_id, int sede_id, String fornitura,int flag_speciale, int flag_cliente, int flag_edwh, int flag_mail, int flag_telefono, int flag_sms){
        List<Segnalazione> items = ReadingsDAO.hasSegnalazioneLetturaFacoltativa(ente_id, sede_id, fornitura, flag_speciale, flag_cliente, flag_edwh, flag_mail, flag_telefono, flag_sms);
        return items;
    }

    public static List<SottoSegnalazione> getSegnalazioniAnlForSpinner(int ente_id, int sede_id, String codiceSegnalazione, String tipoFornitura) {
        return ReadingsDAO.getSegnalazioniAnlForSpinner(ente_id, sede_id, codiceSegnalazione, tipoFornitura);
    }

    public static List<Locazione> getLocazioniForSpinner(int ente_id, String acc) {
        // Ente 12 with acc "B" gives the key "12_B". "NO_DATA" in any case loads locazioni for the
        // whole ente, but the key keeps acc as passed, so "NO_DATA" and "no_data" are cached
        // apart.
        String enteacc = String.valueOf(ente_id + "_" + acc);
        if(cachedLocazioni.containsKey(enteacc)) {
            return cachedLocazioni.get(enteacc);
        }
        List<Locazione> items;
        if ( "NO_DATA".equalsIgnoreCase(acc)){
            items = ReadingsDAO.getLocazioniForSpinner(ente_id);
        }else{
            items = ReadingsDAO.getLocazioniForSpinner(ente_id, acc);
        }
        Log.d("LOCAZIONI", "enteacc="+enteacc+" totale ="+items.size());
        // The same list instance is handed to every later caller for this key, and empty results
        // are cached too.
        cachedLocazioni.put(enteacc, items);
        return items;
    }

    public static List<Catalogo> getCataloghiForSpinner(int ente_id, String tabella) {
        String enteTabella = String.valueOf(ente_id + "_" + tabella);
        if(cachedCataloghi.containsKey(enteTabella)) {
            return cachedCataloghi.get(enteTabella);
        }
        // A null result is stored as well. containsKey() then still hits, and null is returned
        // without another query.
        List<Catalogo> items = ReadingsDAO.getCataloghiForSpinner(ente_id, tabella);
        cachedCataloghi.put(enteTabella, items);
        return items;
    }

    /**
     * Scans the list loaded on the first call in order. Returns null when no type matches,
     * including for a null id.
     */
    public static TipoRilevazione getTipoRilevazioneById(String tipo_rilevazione) {
        if (tipiRilevazione == null) {
            tipiRilevazione = CommonsDAO.getTipiRilevazione();
        }
        for (TipoRilevazione tipo : tipiRilevazione) {
            if (tipo.tipo_rilevazione.equals(tipo_rilevazione)) {
                return tipo;
            }
        }
        return null;
    }

}
