/*
 * Ranks stored configurations against one reading and returns the parsed layout of the winner.
 * findConfig() loads candidates for the reading's ente and appalto, getConfigScores() gives each
 * candidate a score from its filter fields, and findIndexOfBestConfig() picks the highest
 * non-negative one. The chosen XML is parsed and its accessibility census views are replaced by
 * census views built from the database. The result is kept in a static map shared by all callers.
 */
package it.fenletec.gea5.common.reading;

import android.util.Log;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.ParseConfigXmlHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Picks the best-matching Configurazione for a reading and caches the parsed ReadingConfig per
 * Configurazione and census data. Each XML is parsed once per census data until initialize()
 * replaces the cache.
 */
public class ReadingConfigHelper {

    static {
        // Runs once when the class loads, so the cache exists before the first findConfig().
        initialize();
    }

    /**
     * Keyed by a three-element list of configuration, census data and fornitura, and list equality
     * compares element by element. Entries are never evicted one by one, only dropped all at once
     * by initialize().
     */
    private static Map<List<Object>, ReadingConfig> cache;

    public static void initialize() {
        cache = new HashMap<>();
    }

    private static List<Configurazione> loadReadingConfigForEntity(int ente_id, int contratto_id) {
        return ReadingsDAO.getConfigurationForEntity(ente_id, contratto_id);
    }

    private static List<Configurazione> loadReadingConfig() {
        return ReadingsDAO.getConfigurazioni();
    }

    /**
     * Liste con punteggi associati a una specifica configurazione.
     */
    private static List<Integer> getConfigScores(List<Configurazione> configurazioni, List<Lettura> letture , int position) {

        // Scores line up with configurazioni by index. Each filter adds +3 when set and matching,
        // -100 when set and different, and +1 when unset. With ten filters the best total is 30,
        // and one mismatch caps it at 9 × 3 - 100 = -73, so any mismatch makes the configuration
        // ineligible. For example, a configuration that sets only ente and fornitura, both
        // matching, scores 3 + 3 + 8 × 1 = 14.
        List<Integer> scores = new ArrayList<>();
        if (configurazioni.size() <= 0 || letture.size() <= 0 || letture.get(position) == null) {
            return scores;
        }

        for (Configurazione conf : configurazioni) {
            int score = 0;
            // The device is loaded once into the shared AppContext, because the sede filter
            // compares against the device's sede, not the reading's.
            if(AppContext.Dispositivo == null) {
                AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);
            }
            Lettura letturaSingola = letture.get(position);

            score += hasFilterValue(conf.ente_id) ? (conf.ente_id == letturaSingola.ente_id ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE ente " + score);
            score += hasFilterValue(conf.appalto_id) ? (conf.appalto_id == letturaSingola.appalto_id ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE appalto_id " + score);
            score += hasFilterValue(conf.sede_id) ? (conf.sede_id == AppContext.Dispositivo.sede_id ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE sede_id " + score);
            score += hasFilterValue(conf.fornitura) ? (conf.fornitura.equalsIgnoreCase(letturaSingola.fornitura) ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE fornitura " + score);
            score += hasFilterValue(conf.periodicita) ? (conf.periodicita.equalsIgnoreCase(letturaSingola.periodicita) ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE periodicita " + score);
            score += hasFilterValue(conf.lavorazione_id) ? (conf.lavorazione_id == letturaSingola.lavorazione_id ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE lavorazione_id " + score);
            score += hasFilterValue(conf.indice_file) ? (conf.indice_file == letturaSingola.indice_file ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE indice_file " + score);
            score += hasFilterValue(conf.modalita_preavviso) ? (conf.modalita_preavviso == letturaSingola.modalita_preavviso ? 3 : -100) : 1;
            Log.d("LALLA","configurazioni SCORE modalita_preavviso " + score + " valore " + conf.modalita_preavviso);
            // This rule depends on the reading. A reading with a corrector serial needs
            // flag_correttore equal to 1, while a reading without one adds +1 whatever the flag.
            score += ( (letturaSingola.matricola_correttore != null && letturaSingola.matricola_correttore.length() > 0) ? (conf.flag_correttore == 1 ? 3 : -100) : 1);
            Log.d("LALLA","configurazioni SCORE matricola_correttore " + score);

            // Unlike the other string filters, "*" is not a wildcard here and the match is
            // case-sensitive.
            if (!JavaHelper.isNullOrEmpty(conf.stato_contatore)){
                score += ( conf.stato_contatore.equals(letturaSingola.stato_contatore) ? 3 : -100) ;
            }
            else{
                score += 1;
            }
            scores.add(score);
            Log.d("LALLA","configurazioni SCORE " + score);
        }
        return scores;
    }

    /**
     * Negative ids mean "any"; zero counts as a real filter value.
     */
    private static boolean hasFilterValue(int intValue) {
        return intValue >= 0;
    }
    /**
     * Null, empty and "*" mean "any".
     */
    private static boolean hasFilterValue(String stringValue) {
        return !JavaHelper.isNullOrEmpty(stringValue) && !"*".equals(stringValue);
    }

    /**
     * Massimo tra i punteggi che non sono < 0.
     * @param scores lista di punteggi per configurazione, indice 0 per prima configurazione
     * @return index della configurazione con punteggio migliore, -1 se nessuna configurazione trovata
     */
    private static int findIndexOfBestConfig(List<Integer> scores) {
        // A strict > keeps the first of equal scores, and a score of 0 is eligible: scores [-73,
        // 14, 20, 20] give index 2.
        int index = -1;
        int score = 0;
        for (int i = 0; i<scores.size(); i++) {
            if (scores.get(i) < 0) {
                continue;
            }
            if (index < 0 || scores.get(i) > score) {
                index = i;
                score = scores.get(i);
            }
        }
        return index;
    }

    /**
     * Returns null for a null list or when no configuration is eligible. When the reading at
     * position is null every configuration is loaded, but the score list then comes back empty, so
     * the result is null as well. Parsing errors propagate and leave nothing cached.
     */
    public static ReadingConfig findConfig(List<Lettura> letture, int position) throws IOException, XmlPullParserException {

        if(letture == null) return null;
        List<Configurazione> configs;

        if(letture.get(position) != null) {
            configs = loadReadingConfigForEntity(letture.get(position).ente_id, letture.get(position).appalto_id);
        } else {
            configs = loadReadingConfig();
        }
        Log.d("LALLA","configurazioni trovate " + configs.size());
        List<Integer> scores = getConfigScores(configs,letture,position);
        int index = findIndexOfBestConfig(scores);
        Log.d("LALLA","configurazioni index " + index);
        if (index < 0) {
            return null;
        }

        Configurazione config = configs.get(index);
        // HashMap lookup uses Configurazione's equals and hashCode, together with the reading's
        // census data, so each reading gets the census views of its own data.
        List<Object> key = Arrays.asList(config, letture.get(position).censimenti, letture.get(position).fornitura);
        if (!cache.containsKey(key)) {
            //carichiamo modello xml e lo salviamo in memoria
            ParseConfigXmlHelper parser = new ParseConfigXmlHelper();
            ReadingConfig readingConfig = parser.parseConfigXml(config.config_xml);
            //Ottieni campi della lista dei censimenti da db
            List<ReadingConfigView> readingConfigCacheViewList = new ArrayList<>();
            List<ReadingConfigView> readingConfigViewAccList = new ArrayList<>();
            List<ReadingConfigView> readingConfigViewList = UtilityHelper.getCensusFromField(CommonsDAO.getAppaltoById(letture.get(position).appalto_id), letture.get(position).censimenti, letture.get(position).fornitura);
            // Photo views are gathered in a separate list. An XML view labelled "acc" is marked
            // for removal only when the database census list starts with an "acc" view, so the XML
            // version stays if the database offers no replacement.
            for (ReadingConfigView view : readingConfig.views) {
                // Viste relative alla fotocamera raccolte a parte
                if (ReadingConfigViewPhoto.class.isInstance(view)) {
                    readingConfigCacheViewList.add(view);
                }
                    // Viste accessibilità da sostituire con quelle dei censimenti

                else if(ReadingConfigViewCensimento.class.isInstance(view) && ("acc".equals(view.Label))){
                    if(readingConfigViewList != null && readingConfigViewList.size() > 0
                            && "acc".equals(readingConfigViewList.get(0).Label)){
                        readingConfigViewAccList.add(view);
                    }
                }
            }
            readingConfig.views.removeAll(readingConfigViewAccList);
            // The database census views are appended after the remaining XML views, so they come
            // last in views.
            readingConfig.views.addAll(readingConfigViewList);
            // Every later call for this key returns this same object, so changes a caller makes to
            // its views are seen by all.
            cache.put(key, readingConfig);
        }

        return cache.get(key);

    }
}
