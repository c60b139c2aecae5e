/*
 * Maps one row of the letture table to a Java object through ActiveAndroid, and the same object is
 * turned into JSON through Gson. Fields with @Column are stored locally; fields with @Expose are
 * the ones picked when the Gson instance is set to skip unexposed fields. Some fields carry only
 * one of the two annotations, so the stored row and the JSON payload hold different sets of data.
 * The child lists of readings, photos and activities have no @Column and live only in memory or in
 * JSON. The helper methods only read fields: two build display strings for the address, toSql and
 * toString build multi-line text, and toJson hands the whole object to RestClient.GSON.
 */
package it.fenletec.gea5.db.entities;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.rest.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The id attribute sets the name of the row-id column ActiveAndroid manages for this table, and
 * name sets the table it saves rows to and loads them from.
 */
@Table(id = "lettura_id", name = "letture")
public class Lettura extends Model {
	
    public int flag_closed;

    /**
     * Stored and exposed, starting as false on every new instance until code sets it.
     */
    @Column(name = "cartelloToSend")
    @Expose
    public boolean cartelloToSend = false;

    /**
     * Child readings sent with the JSON but not stored in this table. toSql and toString both walk
     * this list and skip null entries. The synchronized wrapper locks each single call, but a
     * for-each loop over it takes no lock.
     */
    @Expose
    public List<LetturaRilevazione> Rilevazioni = Collections.synchronizedList(new ArrayList<LetturaRilevazione>());

    public int not_found;

    @Expose(serialize = false, deserialize = false)
    public List<LetturaFoto> Fotos = Collections.synchronizedList(new ArrayList<LetturaFoto>());

    /**
     * Exposed to JSON but not stored in the letture row.
     */
    @Expose
    public List<ActivityEntity> mActivities = Collections.synchronizedList(new ArrayList<ActivityEntity>());

    /**
     * Builds one text block per non-null entry in Rilevazioni and joins the blocks in list order.
     * Each entry supplies its own lettura and ora_lettura, and every other value comes from this
     * object, so two entries give two blocks that differ only in those two values. An empty list
     * gives an empty string.
     */
    public String toSql(Context ctx) {
        String sqlQuery = "";
        for (LetturaRilevazione loAppoggio : Rilevazioni) {
            if (loAppoggio != null) {
                String lettura = loAppoggio.lettura;
                String ora_lettura = loAppoggio.ora_lettura;

                // getString with arguments fills the placeholders of the resource
                // log_query_reading_insert in the order passed. The int fields are joined to an
                // empty string so that every argument is passed as text, and each block starts
                // with the same separator that toString uses.
                sqlQuery += " \n*/* " + ctx.getString(R.string.log_query_reading_insert, "" + lettura_id,
                        matricola, matricola_nuova, utente, lettura_eseguita, pdr,
                        data_primo_passaggio, ora_primo_passaggio, data_secondo_passaggio,
                        ora_secondo_passaggio, data_lettura, ora_lettura, "" + lavorazione_id,
                        "" + ente_id, "" + appalto_id, acc_nuova, segn1, sotto_segn1,
                        segn2, sotto_segn2, "" + progressivo, "" + sequenza, lettura,
                        "" + locazione_nuova, flag_lettura, note_nuove, cifre_nuove,
                        cifre_correttore_nuove);
            }
        }
        // Returns "" when Rilevazioni is empty or holds only nulls, so callers get an empty
        // string, never null.
        return sqlQuery;
    }

    /**
     * True only when JavaHelper.isNullOrEmpty holds for all three of segn1, segn2 and segn3. One
     * filled code in any slot makes the result false.
     */
    public boolean hasNoSegnalazione() {
        return JavaHelper.isNullOrEmpty(segn1) && JavaHelper.isNullOrEmpty(segn2) && JavaHelper.isNullOrEmpty(segn3);
    }

    /**
     * Current address parts. getIndirizzoCompleto and getLocalitaCompleta build their display
     * strings from these.
     */
    @Column(name = "indirizzo", length = 100)
    @Expose
	public String indirizzo;
    @Column(name = "civico", length = 10)
    @Expose
	public String civico;
    @Column(name = "interno", length = 5)
    @Expose
	public String interno;
    @Column(name = "localita", length = 100)
    @Expose
	public String localita;
    @Column(name = "cap", length = 6)
    @Expose
	public String cap;
    @Column(name = "comune", length = 100)
    @Expose
	public String comune;
    @Column(name = "barrato", length = 5)
    @Expose
	public String barrato;
    @Column(name = "scala", length = 5)
    @Expose
	public String scala;
    @Column(name = "piano", length = 5)
    @Expose
	public String piano;
    @Column(name = "provincia", length = 2)
    @Expose
	public String provincia;

    /**
     * Second set of address columns, each with the same length as the matching column above. The
     * helpers in this class never read them.
     */
    @Column(name = "indirizzo_nuovo", length = 100)
    @Expose
	public String indirizzo_nuovo;
    @Column(name = "civico_nuovo", length = 10)
    @Expose
	public String civico_nuovo;
    @Column(name = "interno_nuovo", length = 5)
    @Expose
	public String interno_nuovo;
    @Column(name = "localita_nuova", length = 100)
    @Expose
	public String localita_nuova;
    @Column(name = "comune_nuovo", length = 100)
    @Expose
	public String comune_nuovo;
    @Column(name = "barrato_nuovo", length = 5)
    @Expose
	public String barrato_nuovo;
    @Column(name = "scala_nuova", length = 5)
    @Expose
	public String scala_nuova;
    @Column(name = "piano_nuovo", length = 5)
    @Expose
	public String piano_nuovo;

    /**
     * utente appears in the toSql text and in toString under the label "nome utente".
     */
    @Column(name = "utente", length = 100)
    @Expose
	public String utente;
    @Column(name = "utente_nuovo", length = 100)
    @Expose
	public String utente_nuovo;

    /**
     * Declared as long, unlike most numeric fields here, which are int.
     */
    @Column(name = "codice_utente")
    @Expose
	public long codice_utente;

    @Column(name = "matricola_radio")
    @Expose
	public String matricola_radio;


    @Column(name = "pdr")
    @Expose
	public String pdr;

    @Column(name = "libro")
    @Expose
	public int libro;

    @Column(name = "pagina")
    @Expose
	public int pagina;

    @Column(name = "progressivo")
    @Expose
	public int progressivo;

    @Column(name = "numero_invio", length = 2)
    @Expose
	public int numero_invio;

    @Column(name = "data_inizio", length = 10)
    @Expose
	public String data_inizio;

    @Column(name = "data_lettura_precedente_ente", length = 10)
    @Expose
    public String data_lettura_precedente_ente;

    @Column(name = "data_lettura_precedente_ditta", length = 10)
    @Expose
	public String data_lettura_precedente_ditta;

    @Column(name = "ora_inizio")
    @Expose
	public String ora_inizio;

    @Column(name = "data_primo_passaggio", length = 10)
    @Expose
	public String data_primo_passaggio;

    @Column(name = "ora_primo_passaggio", length = 8)
    @Expose
	public  String ora_primo_passaggio;

    @Column(name = "data_secondo_passaggio", length = 10)
    @Expose
	public String data_secondo_passaggio;

    @Column(name = "ora_secondo_passaggio", length = 8)
    @Expose
	public String ora_secondo_passaggio;

    @Column(name = "data_reale_lettura", length = 10)
    @Expose
	public String data_reale_lettura;

    @Column(name = "data_lettura", length = 10)
    @Expose
	public String data_lettura;

    @Column(name = "data_fine", length = 10)
    @Expose
	public String data_fine;

    /**
     * Position values are kept as text of at most 16 characters, not as numbers, so any parsing
     * happens outside this class.
     */
    @Column(name = "pdop", length = 16)
    @Expose
	public String pdop;

    @Column(name = "latitudine", length = 16)
    @Expose
	public String latitudine;

    @Column(name = "longitudine", length = 16)
    @Expose
	public String longitudine;

    @Column(name = "altitudine", length = 16)
    @Expose
	public String altitudine;

    @Column(name = "accuracy", length = 16)
    @Expose
	public String accuracy;

    @Column(name = "old_latitude", length = 16)
	public String old_latitude;

    @Column(name = "old_longitude", length = 16)
	public String old_longitude;
	
    /**
     * The three firma fields are exposed to JSON but have no column, so they are lost when the row
     * is saved and reloaded.
     */
    @Expose
    public String firma;

    @Expose
    public String firma_name;

    @Expose
    public String firma_crc;

    /**
     * toString prints this only when it is not null.
     */
    @Column(name = "raw_message")
    @Expose
    public String raw_message;
    @Column(name = "lettura_eseguita", length = 1)
    @Expose
	public String lettura_eseguita;

    @Column(name = "foto_rilevate")
    @Expose
	public int foto_rilevate;

    @Column(name = "stato_time")
    @Expose
	public Date stato_time;

    /**
     * Six stored int flags, one for each foto_N slot declared further down.
     */
    @Column(name = "flag_foto_1")
    @Expose
	public int flag_foto_1;
    @Column(name = "flag_foto_2")
    @Expose
	public int flag_foto_2;
    @Column(name = "flag_foto_3")
    @Expose
	public int flag_foto_3;
    @Column(name = "flag_foto_4")
    @Expose
	public int flag_foto_4;
    @Column(name = "flag_foto_5")
    @Expose
	public int flag_foto_5;
    @Column(name = "flag_foto_6")
    @Expose
	public int flag_foto_6;

    @Column(name = "longitudine_walkby", length = 16)
    @Expose
	public String longitudine_walkby;

    @Column(name = "latitudine_walkby", length = 16)
    @Expose
	public String latitudine_walkby;

    @Column(name = "altitudine_walkby", length = 16)
    @Expose
	public String altitudine_walkby;

    /**
     * The foto_N, foto_N_name and foto_N_crc fields are exposed but have no column, so only JSON
     * carries them. toString prints slots 1 to 3 and leaves out 4 to 6.
     */
    @Expose
    public String foto_1;
    @Expose
	public String foto_1_name;
    @Expose
    public String foto_1_crc;
    @Expose
    public String foto_2;
    @Expose
	public String foto_2_name;
    @Expose
    public String foto_2_crc;
    @Expose
    public String foto_3;
    @Expose
	public String foto_3_name;
    @Expose
    public String foto_3_crc;
    @Expose
    public String foto_4;
    @Expose
	public String foto_4_name;
    @Expose
    public String foto_4_crc;
    @Expose
    public String foto_5;
    @Expose
	public String foto_5_name;
    @Expose
    public String foto_5_crc;
    @Expose
    public String foto_6;
    @Expose
	public String foto_6_name;
    @Expose
    public String foto_6_crc;

    @Column(name = "sequenza")
    @Expose
	public int sequenza;

    /**
     * Stored as a non-null column but named "id" in JSON. toSql passes it as text, and toString
     * prints it first.
     */
    @Column(name = "lettura_id", notNull = true)
    @Expose
    @SerializedName("id")
	public int lettura_id;

    @Column(name = "lavorazione_id")
    @Expose
	public int lavorazione_id;

    /**
     * Named "codice_ente" in JSON and stored in the ente_id column.
     */
    @Expose
    @SerializedName("codice_ente")
    @Column(name = "ente_id")
    public int ente_id;

    /**
     * Has no annotations, so it is neither stored nor serialized. Only toString reads it.
     */
    public String ente_descrizione;

    @Column(name = "appalto_id")
    @Expose
	public int appalto_id;

    @Column(name = "data_lettura_int", length = 10)
    @Expose
    public int data_lettura_int;

    @Column(name = "indice_file")
    @Expose
	public int indice_file;

    @Column(name = "zona")
    @Expose
	public int zona;

    @Column(name = "flag_sotto_segn_nota_extra")
    @Expose
	public int flag_sotto_segn_nota_extra;

    @Column(name = "flag_controllata", length = 1)
    @Expose
	public String flag_controllata;

    @Column(name = "flag_giro_contatore")
    @Expose
	public int flag_giro_contatore;

    @Column(name = "flag_fuori_giro")
    @Expose
	public int flag_fuori_giro;

    @Column
	public int tag_check;

    @Column(name = "telelettura")
    @Expose
	public int telelettura;

    @Column(name = "terminale")
    @Expose
	public int terminale;

    @Column(name = "autolettura")
    @Expose
	public int autolettura;

    @Column(name = "acc", length = 1)
    @Expose
    public String acc;

    @Column(name = "acc_nuova", length = 1)
    @Expose
    public String acc_nuova;

    /**
     * segn1, segn2 and segn3 are the three values hasNoSegnalazione checks. segn1, segn2 and their
     * sotto_segn fields also go into the toSql text.
     */
    @Column(name = "segn1", length = 5)
    @Expose
    public String segn1;

    @Column(name = "sotto_segn1")
    @Expose
    public String sotto_segn1;
    @Expose
    @Column(name = "segn2", length = 5)
    public String segn2;

    @Column(name = "sotto_segn2")
    @Expose
    public String sotto_segn2;
    @Expose
    @Column(name = "segn3", length = 5)
    public String segn3;

    @Column(name = "sotto_segn3")
    @Expose
    public String sotto_segn3;

    @Column(name = "accessibile_non_letto")
    @Expose
    public int accessibile_non_letto;

    @Column(name = "locazione")
    @Expose
    public int locazione;

    @Column(name = "locazione_nuova")
    @Expose
    public int locazione_nuova;

    @Column(name = "nota", length = 100)
    @Expose
    public String nota;

    @Column(name = "note", length = 100)
    @Expose
    public String note;

    @Column(name = "note_nuove", length = 100)
    @Expose
    public String note_nuove;

    @Column(name = "cifre", length = 3)
    @Expose
    public String cifre;

    @Column(name = "cifre_nuove", length = 3)
    @Expose
    public String cifre_nuove;

    @Column(name = "tipo_quadrante", length = 1)
    @Expose
    public String tipo_quadrante;

    @Column(name = "tipo_quadrante_nuovo", length = 1)
    @Expose
    public String tipo_quadrante_nuovo;

    @Column(name = "numero_satelliti")
    @Expose
    public int numero_satelliti;

    @Column(name = "cifre_correttore", length = 3)
    @Expose
    public String cifre_correttore;

    @Column(name = "cifre_correttore_nuove", length = 3)
    @Expose
    public String cifre_correttore_nuove;

    @Column(name = "chiave_decriptazione")
    @Expose
    public String chiave_decriptazione;

    @Column(name = "fornitura", length = 1)
    @Expose
    public String fornitura;

    @Column(name = "stato", length = 3)
    @Expose
    public String stato;

    @Column(name = "stato_contatore", length = 1)
    @Expose
    public String stato_contatore;

    @Column(name = "periodicita", length = 1)
    @Expose
    public String periodicita;

    @Column(name = "matricola", length = 30)
    @Expose
    public String matricola;

    @Column(name = "matricola_correttore", length = 30)
    @Expose
    public String matricola_correttore;

    @Column(name = "matricola_correttore_nuova", length = 30)
    @Expose
    public String matricola_correttore_nuova;

    @Column(name = "matricola_nuova", length = 30)
    @Expose
    public String matricola_nuova;

    @Column(name = "anno", length = 4)
    @Expose
    public String anno;

    @Column(name = "anno_nuovo", length = 4)
    @Expose
    public String anno_nuovo;

    @Column(name = "marca")
    @Expose
    public int marca;

    @Column(name = "marca_nuova")
    @Expose
    public int marca_nuova;

    @Column(name = "fabbricante")
    @Expose
    public int fabbricante;

    @Column(name = "fabbricante_nuovo")
    @Expose
    public int fabbricante_nuovo;

    @Column(name = "modello")
    @Expose
    public int modello;

    @Column(name = "modello_nuovo")
    @Expose
    public int modello_nuovo;

    @Column(name = "materiale")
    @Expose
    public int materiale;

    @Column(name = "materiale_nuovo")
    @Expose
    public int materiale_nuovo;

    @Column(name = "classe")
    @Expose
    public int classe;

    @Column(name = "classe_nuova")
    @Expose
    public int classe_nuova;

    @Column(name = "portata")
    @Expose
    public String portata;

    @Column(name = "portata_nuova")
    @Expose
    public String portata_nuova;

    @Column(name = "col1", length = 50)
    @Expose
    public String col1;

    @Column(name = "col2", length = 50)
    @Expose
    public String col2;

    @Column(name = "col3", length = 50)
    @Expose
    public String col3;

    @Column(name = "col4", length = 50)
    @Expose
    public String col4;

    @Column(name = "col5", length = 50)
    @Expose
    public String col5;

    @Column(name = "col6", length = 50)
    @Expose
    public String col6;

    @Column(name = "col7", length = 50)
    @Expose
    public String col7;

    @Column(name = "col8", length = 50)
    @Expose
    public String col8;

    @Column(name = "col9", length = 50)
    @Expose
    public String col9;

    @Column(name = "col10", length = 50)
    @Expose
    public String col10;

    @Column(name = "ordine_vie")
    @Expose
    public int ordine_vie;

    @Column(name = "ordine_civici")
    @Expose
    public int ordine_civici;

    @Column(name = "ordine_utenti")
    @Expose
    public int ordine_utenti;

    /**
     * The manual-coordinate fields are stored but not exposed, so JSON built with the expose-only
     * filter carries latitudine and longitudine and leaves these out.
     */
    @Column(name = "coordinate_manuali")
    public int coordinate_manuali;
    @Column(name = "manual_latitude", length = 16)
    public String manual_latitude;
    @Column(name = "manual_longitude", length = 16)
    public String manual_longitude;

    @Column(name = "data_ora_appuntamento")
    @Expose
    public Date data_ora_appuntamento;

    @Column(name = "data_limite_avviso")
    @Expose
    public Date data_limite_avviso;

    @Column(name = "modalita_preavviso")
    @Expose
    public int modalita_preavviso;

    @Column(name = "guasto_metrologico")
    @Expose
    public int guasto_metrologico;

    @Column(name = "cartolina")
    @Expose
    public int cartolina;

    @Column(name = "alert")
    @Expose
    public String alert;

    @Column(name = "battery_level")
    @Expose
    public double battery_level;

    @Column(name = "fascia_oraria", length = 10)
    @Expose
    public String fascia_oraria;

    @Column(name = "extra", length = 500)
    @Expose
    public String extra;

    @Column(name = "carico")
    @Expose
    public int carico;

    @Column(name = "progressivo_istruzione")
    @Expose
    public int progressivo_istruzione;

    @Column(name = "censimenti")
    @Expose
    public String censimenti;

    @Column(name = "flag_lettura", length = 5)
    @Expose
    public String flag_lettura;


    @Column(name = "codice_sblocco")
    @Expose
	public String codice_sblocco;

    /**
     * Stored only, while codice_sblocco above is both stored and exposed.
     */
    @Column(name = "codice_sblocco_inserito")
    public String codice_sblocco_inserito;

    @Column(name = "perc_max")
    @Expose
	public int perc_max;

    @Column(name = "perc_min")
    @Expose
	public int perc_min;

    @Column(name = "categoria_merceologica")
    @Expose
	public int categoria_merceologica;

    @Column(name = "categoria_merceologica_nuova")
    @Expose
	public int categoria_merceologica_nuova;

    @Column(name = "retry_lettura_anomala")
    @Expose
	public int retry_lettura_anomala;

    @Column(name = "consumo_gg")
    @Expose
	public double consumo_gg;

    @Column(name = "consumo_annuo")
    @Expose
	public int consumo_annuo;

    @Column(name = "ubicazione", length = 100)
    @Expose
	public String ubicazione;

    @Column(name = "ubicazione_nuova", length = 100)
    @Expose
	public String ubicazione_nuova;

    @Column(name = "matricola_contatore_padre", length = 30)
    @Expose
	public String matricola_contatore_padre;

    @Column(name="toponomastica", length = 50)
    @Expose
    public String toponomastica;

	@Column(name = "esito_contatto")
	@Expose
	public String esito_contatto;

	@Column(name = "num_cartolina")
	@Expose
	public String num_cartolina;

    /**
     * Joins the current address parts in a fixed order. civico, interno, scala and piano each
     * follow a single space, and barrato follows a slash. Example: indirizzo "Via A", civico "12",
     * barrato "B", interno "3" with no scala or piano gives "Via A 12/B 3". Parts that are null or
     * empty are skipped.
     */
    public String getIndirizzoCompleto() {
        // indirizzo must not be null, because the String constructor of StringBuilder throws
        // NullPointerException on null. An empty indirizzo makes the result start with a space
        // whenever civico is set.
        StringBuilder indirizzoCompleto = new StringBuilder(indirizzo);
        if (!JavaHelper.isNullOrEmpty(civico)) {
            indirizzoCompleto.append(" ").append(civico);
        }
        if (!JavaHelper.isNullOrEmpty(barrato)) {
            indirizzoCompleto.append("/").append(barrato);
        }
        if (!JavaHelper.isNullOrEmpty(interno)) {
            indirizzoCompleto.append(" ").append(interno);
        }
        if (!JavaHelper.isNullOrEmpty(scala)) {
            indirizzoCompleto.append(" ").append(scala);
        }
        if (!JavaHelper.isNullOrEmpty(piano)) {
            indirizzoCompleto.append(" ").append(piano);
        }
        return indirizzoCompleto.toString();
    }

    /**
     * Builds "localita di comune (provincia) cap" and drops parts that are null or empty. Example:
     * localita "X", comune "Y", provincia "AB", cap "12345" gives "X di Y (AB) 12345". When all
     * four are empty the result is "".
     */
    public String getLocalitaCompleta() {
        StringBuilder localitaCompleta = new StringBuilder();
        if (!JavaHelper.isNullOrEmpty(localita)) {
            localitaCompleta.append(localita);
        }
        if (!JavaHelper.isNullOrEmpty(comune)) {
            // With no localita, comune alone starts the string, with no " di ".
            if (localitaCompleta.length() == 0) {
                localitaCompleta.append(comune);
            } else if (!comune.equals(localita)) {
                localitaCompleta.append(" di ").append(comune);
            }
        }
        // The leading space stays even when nothing came before, so provincia "AB" alone gives "
        // (AB)".
        if (!JavaHelper.isNullOrEmpty(provincia)) {
            localitaCompleta.append(" (").append(provincia).append(")");
        }
        if (!JavaHelper.isNullOrEmpty(cap)) {
            localitaCompleta.append(" ").append(cap);
        }
        return localitaCompleta.toString();
    }

    /**
     * Builds a labelled multi-line dump for logging. Each line is "label value" followed by the
     * same separator toSql uses, and null fields print as "null". Readings and photos come in list
     * order, with null entries skipped.
     */
    @Override
	public String toString() {

        String letturaAsString = "";
        String printUtil = " \n*/* ";
        letturaAsString += "lettura_id  " + lettura_id + printUtil;
        letturaAsString += "lettura_eseguita  " + lettura_eseguita + printUtil;
        letturaAsString += "matricola  " + matricola + printUtil;
        letturaAsString += "nome utente  " + utente + printUtil;
        letturaAsString += "PDR  " + pdr + printUtil;
        letturaAsString += " data_lettura " + data_lettura + printUtil;
        letturaAsString += " ora_primo_passaggio " + ora_primo_passaggio + printUtil;
        letturaAsString += "lavorazione_id  " + lavorazione_id + printUtil;
        letturaAsString += "ente_id  " + ente_id + printUtil;
        letturaAsString += "ente_descrizione  " + ente_descrizione + printUtil;
        letturaAsString += "appalto_id  " + appalto_id + printUtil;
        letturaAsString += " acc " + acc + printUtil;
        letturaAsString += " acc_nuova " + acc_nuova + printUtil;
        // Prints seven fields from each non-null reading. An empty list adds nothing here.
        for (LetturaRilevazione loAppoggio : Rilevazioni) {
            if (loAppoggio != null) {
                letturaAsString += "rilevazione.lettura  " + loAppoggio.lettura + printUtil;
                letturaAsString += "rilevazione.let_lettura_id  " + loAppoggio.let_lettura_id + printUtil;
                letturaAsString += "rilevazione.lettura_map  " + loAppoggio.lettura_map + printUtil;
                letturaAsString += " rilevazione.let_lettura_progressivo " + loAppoggio.let_lettura_progressivo + printUtil;
                letturaAsString += "rilevazione.let_lettura_sequenza  " + loAppoggio.let_lettura_sequenza + printUtil;
                letturaAsString += "rilevazione.tipo_rilevazione  " + loAppoggio.tipo_rilevazione + printUtil;
                letturaAsString += " rilevazione.ora_lettura " + loAppoggio.ora_lettura + printUtil;
            }
        }
        // Prints four fields from each non-null photo. Fotos is not sent in JSON, so this method
        // is the only place in the class that reads it.
        for (LetturaFoto loAppoggio : Fotos) {
            if (loAppoggio != null) {
                letturaAsString += "foto.lettura_id   " + loAppoggio.lettura_id + printUtil;
                letturaAsString += "foto.nome_file  " + loAppoggio.nome_file + printUtil;
                letturaAsString += "foto.percorso_file  " + loAppoggio.percorso_file + printUtil;
                letturaAsString += " foto.indice_foto " + loAppoggio.indice_foto + printUtil;
            }
        }
        letturaAsString += "segn1  " + segn1 + printUtil;
        letturaAsString += "sotto_segn1  " + sotto_segn1 + printUtil;
        letturaAsString += "segn2  " + segn2 + printUtil;
        letturaAsString += "sotto_segn2  " + sotto_segn2 + printUtil;
        letturaAsString += " segn3 " + segn3 + printUtil;
        letturaAsString += "sotto_segn3  " + sotto_segn3 + printUtil;
        letturaAsString += "accessibile_non_letto  " + accessibile_non_letto + printUtil;
        letturaAsString += "locazione  " + locazione + printUtil;
        letturaAsString += "locazione_nuova  " + locazione_nuova + printUtil;
        // Only photo slots 1 to 3 are printed here; slots 4 to 6 never appear in this text.
        letturaAsString += "foto_1  " + foto_1 + printUtil;
        letturaAsString += " foto_1_name " + foto_1_name + printUtil;
        letturaAsString += " foto_1_crc " + foto_1_crc + printUtil;
        letturaAsString += "foto_2  " + foto_2 + printUtil;
        letturaAsString += " foto_2_name " + foto_2_name + printUtil;
        letturaAsString += "foto_2_crc  " + foto_2_crc + printUtil;
        letturaAsString += " foto_3 " + foto_3 + printUtil;
        letturaAsString += "foto_3_name  " + foto_3_name + printUtil;
        letturaAsString += "foto_3_crc  " + foto_3_crc + printUtil;
        letturaAsString += " flag_lettura " + flag_lettura + printUtil;
        letturaAsString += " fornitura " + fornitura + printUtil;
        letturaAsString += "note  " + note + printUtil;
        letturaAsString += "note_nuove  " + note_nuove + printUtil;
        letturaAsString += "codice_utente  " + codice_utente + printUtil;
        letturaAsString += " cifre " + cifre + printUtil;
        letturaAsString += "cifre_nuove  " + cifre_nuove + printUtil;
        letturaAsString += " cifre_correttore " + cifre_correttore + printUtil;
        letturaAsString += " cifre_correttore_nuove " + cifre_correttore_nuove + printUtil;
        letturaAsString += " chiave_decriptazione  " + chiave_decriptazione + printUtil;
        letturaAsString += " longitudine_walkby  " + longitudine_walkby + printUtil;
        letturaAsString += " latitudine_walkby  " + latitudine_walkby + printUtil;
        letturaAsString += " altitudine_walkby  " + altitudine_walkby + printUtil;

        // Only non-null values are printed, so a missing raw_message leaves no line at all.
        if (raw_message != null) {
            letturaAsString += " raw_message  " + raw_message + printUtil;
        }

        return letturaAsString;
    }

    String toJson() {
        return RestClient.GSON.toJson(this);
    }
}
