/*
 * Holds one Appalto's settings as a row of the ActiveAndroid table appalto and as a Gson-mapped
 * object, so an instance can be read from JSON and then saved or queried locally. Most fields are
 * int values, with a few strings and boxed Integers. @SerializedName ties fields to JSON keys that
 * differ from their names. Two display layouts, one for lists and one for the single-record view,
 * may come with the data. When either is missing, its getter returns a built-in layout parsed once
 * when the class is first initialized.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.model.DisplayConfiguration;
import it.fenletec.gea5.rest.RestClient;

/**
 * Extending Model gives this class ActiveAndroid's save, delete and query support; rows live in
 * table appalto with appalto_id named as the id column.
 */
@Table(name = "appalto", id = "appalto_id")
public class Appalto extends Model {

    /**
     * Built-in single-record layout, parsed from this JSON literal by RestClient.GSON during
     * static initialization; an exception thrown by that parse would surface as
     * ExceptionInInitializerError on first use of Appalto. The title shows [ente_descrizione]
     * under the label Ente. Each of the 13 rows pairs an optional label (three are null) with a
     * bracketed content key, and only the Matricola row has highlight true.
     */
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA = RestClient.GSON.fromJson("{\"title\":{\"label\":\"Ente\",\"content\":\"[ente_descrizione]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":false},{\"label\":\"Stato contatore\",\"content\":\"[stato_contatore]\",\"highlight\":false},{\"label\":\"Fornitura\",\"content\":\"[fornitura]\",\"highlight\":false},{\"label\":\"Periodicità\",\"content\":\"[periodicita]\",\"highlight\":false},{\"label\":\"PDR\",\"content\":\"[pdr]\",\"highlight\":false},{\"label\":\"Cifre\",\"content\":\"[cifre]\",\"highlight\":false},{\"label\":\"Note ente\",\"content\":\"[note]\",\"highlight\":false},{\"label\":\"Ubicazione\",\"content\":\"[ubicazione]\",\"highlight\":false},{\"label\":\"Accessibilità\",\"content\":\"[acc]\",\"highlight\":false},{\"label\":null,\"content\":\"[utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":false},{\"label\":\"Codice Utente\",\"content\":\"[codice_utente]\",\"highlight\":false},{\"label\":\"Matricola\",\"content\":\"[matricola]\",\"highlight\":true}]}", DisplayConfiguration.class);

    /**
     * Built-in list layout: the title is [matricola] labelled Mat:, followed by four unlabelled
     * rows, three of them highlighted. One row mixes literal text with two keys, so a content
     * string may hold plain text and several bracketed keys together.
     */
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA = RestClient.GSON.fromJson("{\"title\":{\"label\":\"Mat:\",\"content\":\"[matricola]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[utente]\",\"highlight\":true},{\"label\":null,\"content\":\"PDR: [pdr] Cod.Ut.: [codice_utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":true},{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":true}]}",DisplayConfiguration.class);

    @Column(name = "appalto_id", notNull = true)
    @Expose
    public int appalto_id;

    /**
     * Null when the stored or received data had no list layout;
     * getDefaultConfigurazioneVisualizzazioneLista then substitutes the built-in one.
     */
    @Column(name = "configurazione_visualizzazione_lista")
    @Expose
    public DisplayConfiguration configurazione_visualizzazione_lista;

    @Column(name = "configurazione_visualizzazione_singola")
    @Expose
    public DisplayConfiguration configurazione_visualizzazione_singola;

    /**
     * Returns the stored list layout when it is non-null, otherwise the static default. That
     * default is a single shared instance, so any change a caller makes to it shows up for every
     * Appalto that has no layout of its own.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneLista() {
        return configurazione_visualizzazione_lista != null ?
                configurazione_visualizzazione_lista :
                DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA;
    }

    /**
     * Same fallback rule as the list getter, using the single-record layout and its shared static
     * default.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneSingola() {
        return configurazione_visualizzazione_singola != null ?
                configurazione_visualizzazione_singola :
                DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA;
    }

    @Column(name = "ente_id", notNull = true)
    @Expose
    @SerializedName("appalto_ente_id")
    public int ente_id;

    @Column(name = "fornitura", notNull = true)
    @SerializedName("appalto_fornitura")
    @Expose
    public String fornitura;

    /**
     * The JSON key appalto_tipo feeds periodicita, so here the column and JSON names differ in
     * more than the prefix.
     */
    @Column(name = "periodicita", notNull = true)
    @Expose
    @SerializedName("appalto_tipo")
    public String periodicita;

    @Column(name = "lunghezza_record_out", notNull = true)
    @Expose
    @SerializedName("appalto_lunghezza_record_out")
    public int lunghezza_record_out;

    @Column(name = "file_tipo_out", notNull = true)
    @Expose
    public int file_tipo_out;

    @Column(name = "esiste_tracciato", notNull = true)
    @Expose
    @SerializedName("appalto_esiste_tracciato")
    public int esiste_tracciato;

    /**
     * NOT NULL on a String column means pattern_out must be set before saving, unlike
     * separatore_out, which may stay null.
     */
    @Column(length = 20, name = "pattern_out", notNull = true)
    @Expose
    @SerializedName("appalto_pattern_out")
    public String pattern_out;

    @Column(name = "righe_di_intestazione_out", notNull = true)
    @Expose
    @SerializedName("appalto_righe_di_intestazione_out")
    public int righe_di_intestazione_out;

    /**
     * No notNull here, so a missing separator is stored as null.
     */
    @Column(name = "separatore_out")
    @Expose
    @SerializedName("appalto_separatore_out")
    public String separatore_out;

    /**
     * Input-side counterpart of lunghezza_record_out. Its JSON key lacks the _in suffix, as do the
     * keys of pattern_in, righe_di_intestazione_in and separatore_in, and file_tipo_in's key also
     * drops the appalto_ prefix.
     */
    @Column(name = "lunghezza_record_in", notNull = true)
    @SerializedName("appalto_lunghezza_record")
    @Expose
    public int lunghezza_record_in;

    @Column(name = "file_tipo_in", notNull = true)
    @Expose
    @SerializedName("file_tipo")
    public int file_tipo_in;

    @Column(length = 20, name = "pattern_in", notNull = true)
    @SerializedName("appalto_pattern")
    @Expose
    public String pattern_in;

    @Column(name = "righe_di_intestazione_in", notNull = true)
    @SerializedName("appalto_righe_di_intestazione")
    @Expose
    public int righe_di_intestazione_in;

    @Column(name = "separatore_in")
    @Expose
    @SerializedName("appalto_separatore")
    public String separatore_in;

    @Column(length = 50, name = "nome")
    @Expose
    public String nome;

    /**
     * A plain int column without notNull still never holds null in Java; a key absent from the
     * JSON leaves it at 0.
     */
    @Column(name = "consumo_minimo")
    @Expose
    public int consumo_minimo;

    @Column(name = "consumo_minimo_contatori_nuovi")
    @Expose
    public int consumo_minimo_contatori_nuovi;

    @Column(name = "calcolo_consumo_terminale")
    @Expose
    public int calcolo_consumo_terminale;

    @Column(name = "extra_obbligo_locazione")
    @Expose
    public int extra_obbligo_locazione;

    @Column(name = "censimento_sotto_locazione")
    @Expose
    public int censimento_sotto_locazione;

    @Column(name = "censimento_dettaglio_ubicazione")
    @Expose
    public int censimento_dettaglio_ubicazione;

    @Column(name = "flag_acc_da_locazione")
    @Expose
    public int flag_acc_da_locazione;

    @Column(name = "ripassi_609")
    @Expose
    public String ripassi_609;

    @Column(name = "extra_num_foto")
    @Expose
    public int extra_num_foto;

    @Column(name = "flag_magazzino")
    @Expose
    public int flag_magazzino;

    /**
     * Integer rather than int, so an absent JSON key leaves null instead of 0. The same holds for
     * has_to_datetime_sync, hide_edit_ente, hide_edit_ubicazione and alert_id, so readers must
     * check for null before unboxing.
     */
    @Column(name = "hide_primo_passaggio")
    @Expose
    public Integer hide_primo_passaggio;

    @Column(name = "obbligo_primo_passaggio")
    @Expose
    public String obbligo_primo_passaggio;

    @Column(name = "has_to_datetime_sync")
    @Expose
    public Integer has_to_datetime_sync;

    @Column(name = "flag_defalchi")
    @Expose
    public int flag_defalchi;

    @Column(name = "legge_218")
    @Expose
    public int legge_218;

    @Column(name = "legge_609")
    @Expose
    public int legge_609;

    @Column(name = "localita_codificata")
    @Expose
    public int localita_codificata;

    @Column(name = "pdr_alternative_label")
    @Expose
    public String pdr_alternative_label;

    @Column(name = "localita_in_nome_file")
    @Expose
    public int localita_in_nome_file;

    @Column(name = "hide_edit_ente")
    @Expose
    public Integer hide_edit_ente;

    @Column(name = "hide_edit_ubicazione")
    @Expose
    public Integer hide_edit_ubicazione;

    @Column(name = "gestione_data_limite")
    @Expose
    public int gestione_data_limite;

    /**
     * The JSON key navigazione_rotte maps to the column and field named navigation_route.
     */
    @Column(name = "navigation_route")
    @Expose
    @SerializedName("navigazione_rotte")
    public int navigation_route;

    @Column(name = "flag_censimento_prese")
    @Expose
    public int flag_censimento_prese;

    @Column(name = "flag_sezione_civici")
    @Expose
    public int flag_sezione_civici;

    @Column(name = "flag_chiusi_da_non_leggere")
    @Expose
    public int flag_chiusi_da_non_leggere;

    @Column(name = "flag_lettura_facoltativa_cartello")
    @Expose
    public int flag_lettura_facoltativa_cartello;

    @Column(name = "flag_blocco_lette")
    @Expose
    public int flag_blocco_lette;

    @Column(name = "flag_ora_inizio")
    @Expose
    public int flag_ora_inizio;

    @Column(name = "flag_range_temporale")
    @Expose
    public int flag_range_temporale;

    @Column(notNull = true)
    @Expose
    public int obbligo_sovraimpressione_foto;

    @Column(name = "perc_max")
    @Expose
    public int perc_max;

    @Column(name = "perc_min")
    @Expose
    public int perc_min;

    @Column(name = "flag_avvisa_consumo_anomalo", notNull = true)
    @Expose
    public int flag_avvisa_consumo_anomalo;

    @Column(name = "obbligo_segn_su_consumo_alto")
    @Expose
    public int obbligo_segn_su_consumo_alto;

    @Column(name = "obbligo_segn_su_consumo_basso")
    @Expose
    public int obbligo_segn_su_consumo_basso;

    @Column(name = "num_retry_lettura_anomala")
    @Expose
    public int num_retry_lettura_anomala;

    @Column(name = "mostra_letpre", notNull = true)
    @Expose
    public int mostra_letpre;

    @Column(name = "obbligo_segn_su_consumo_anomalo")
    @Expose
    public int obbligo_segn_su_consumo_anomalo;

    @Column(name = "obbligo_segn_su_consumo_nullo")
    @Expose
    public int obbligo_segn_su_consumo_nullo;

    @Column(name = "flag_mat_let_su_consumo_anomalo", notNull = true)
    @Expose
    public int flag_mat_let_su_consumo_anomalo;

    @Column(name = "numero_segnalazioni", notNull = true)
    @Expose
    public int numero_segnalazioni;

    @Column(name = "precisione_minima_gps")
    @Expose
    public int precisione_minima_gps;

    @Column(name = "esito_cartolina_default_su_non_letture", notNull = true)
    @Expose
    public int esito_cartolina_default_su_non_letture;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_cambio_acc;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_A;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_AccNoLett;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_B;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_C;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_I;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_L;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_N;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_R;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_Non_Trovati;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_Sostituiti;

    @Column()
    @Expose
    public int presenze;

    @Column(notNull = true)
    @Expose
    public int obbligo_lettura_con_zeri;

    @Column(notNull = true)
    @Expose
    public int flag_segn_su_non_lettura;

    @Column(name = "flag_segn_su_lettura", notNull = true)
    @Expose
    public int flag_segn_su_lettura;

    /**
     * The JSON key is flag_decimali but the column is flag_richiesti_decimali, so database queries
     * must use the column name.
     */
    @Column(name = "flag_richiesti_decimali", notNull = true)
    @SerializedName("flag_decimali")
    @Expose
    public int flag_richiesti_decimali;

    /**
     * Same split as above: JSON flag_correttore, column flag_rileva_correttori.
     */
    @Column(name = "flag_rileva_correttori", notNull = true)
    @SerializedName("flag_correttore")
    @Expose
    public int flag_rileva_correttori;

    @Column(name = "obbligo_due_foto", notNull = true)
    @Expose
    public int obbligo_due_foto;

    @Column(name = "recupera_coordinate_gps", notNull = true)
    @Expose
    public int recupera_coordinate_gps;

    @Column(name = "obbligo_coordinate_manuali")
    @Expose
    public int obbligo_coordinate_manuali;

    /**
     * Every recupera_ field reads a JSON key with the appalto_ prefix, while its column omits it,
     * and all are NOT NULL ints.
     */
    @Column(name = "recupera_acc", notNull = true)
    @SerializedName("appalto_recupera_acc")
    @Expose
    public int recupera_acc;

    @Column(name = "recupera_locazione", notNull = true)
    @SerializedName("appalto_recupera_locazione")
    @Expose
    public int recupera_locazione;

    @Column(name = "recupera_civico", notNull = true)
    @SerializedName("appalto_recupera_civico")
    @Expose
    public int recupera_civico;

    @Column(name = "recupera_matricola", notNull = true)
    @SerializedName("appalto_recupera_matricola")
    @Expose
    public int recupera_matricola;

    @Column(name = "recupera_matricola_correttore", notNull = true)
    @SerializedName("appalto_recupera_matricola_correttore")
    @Expose
    public int recupera_matricola_correttore;

    @Column(name = "recupera_cifre", notNull = true)
    @SerializedName("appalto_recupera_cifre")
    @Expose
    public int recupera_cifre;

    @Column(name = "recupera_letpre", notNull = true)
    @SerializedName("appalto_recupera_letpre")
    @Expose
    public int recupera_letpre;

    @Column(name = "recupera_ubicazione_contatore", notNull = true)
    @Expose
    @SerializedName("appalto_recupera_ubicazione_contatore")
    public int recupera_ubicazione_contatore;

    @Column(name = "recupera_note_contatore", notNull = true)
    @Expose
    @SerializedName("appalto_recupera_note_contatore")
    public int recupera_note_contatore;

    @Column()
    @Expose
    public int gps_off;

    @Column(name = "distanza_da_precedente")
    @Expose
    public int distanza_da_precedente;

    @Column()
    @Expose
    public int max_invio_record_per_file;

    @Column(notNull = true)
    @Expose
    public int pubblica_file_out_su_ftp;

    // *********************** TRACCIATI **************************
    @Column()
    @Expose
    public String record_contatore;

    /**
     * Like record_contatore, this has no constraint or default, so it stays null when the JSON
     * lacks it.
     */
    @Column()
    @Expose
    public String record_indirizzo;

    @Column()
    @Expose
    public String record_utente;

    @Column()
    @Expose
    public String record_localita;

    @Column()
    @Expose
    public String record_note;

    @Column()
    @Expose
    public Integer alert_id;


    /**
     * Builds a multi-line dump of a subset of the fields, one name= value pair per line, each
     * followed by a newline; the display layouts and most settings are left out.
     */
    @Override
    public String toString() {
        String stringAppalto = "";
        stringAppalto += "appalto_id= " + appalto_id + "\n";
        // A null nome prints as the word null, because string concatenation converts null
        // references that way.
        stringAppalto += "nome= " + nome + "\n";
        stringAppalto += "ente_id= " + ente_id + "\n";
        stringAppalto += "fornitura= " + fornitura + "\n";
        stringAppalto += "periodicita= " + periodicita + "\n";
        stringAppalto += "consumo_minimo= " + consumo_minimo + "\n";

        stringAppalto += "obbligo_foto_su_AccNoLett= " + obbligo_foto_su_AccNoLett + "\n";
        stringAppalto += "flag_segn_su_non_lettura= " + flag_segn_su_non_lettura + "\n";
        stringAppalto += "obbligo_foto_su_A= " + obbligo_foto_su_A + "\n";
        stringAppalto += "obbligo_foto_su_B= " + obbligo_foto_su_B + "\n";
        stringAppalto += "obbligo_foto_su_C= " + obbligo_foto_su_C + "\n";
        stringAppalto += "obbligo_foto_su_I= " + obbligo_foto_su_I + "\n";
        stringAppalto += "obbligo_foto_su_L= " + obbligo_foto_su_L + "\n";
        stringAppalto += "obbligo_foto_su_N= " + obbligo_foto_su_N + "\n";
        stringAppalto += "obbligo_foto_su_R= " + obbligo_foto_su_R + "\n";
        stringAppalto += "obbligo_foto_su_Non_Trovati= " + obbligo_foto_su_Non_Trovati + "\n";
        stringAppalto += "obbligo_foto_su_Sostituiti= " + obbligo_foto_su_Sostituiti + "\n";
        stringAppalto += "flag_lettura_facoltativa_cartello= " + flag_lettura_facoltativa_cartello + "\n";

        return stringAppalto;
    }
}
