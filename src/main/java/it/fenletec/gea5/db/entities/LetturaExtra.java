/*
 * Holds one new-meter record both as an ActiveAndroid row and as the JSON body of its upload.
 * Fields with @Column are stored in nuove_utenze, and Gson writes every field marked @Expose when
 * the record is sent. The foto_* strings have no @Column, so they live only in memory and must be
 * filled just before serialising. Fotos is kept out of the JSON by its @Expose flags.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A meter found in the field that is not among the readings (table nuove_utenze). The row id
 * column is id and lettura_extra_id holds it; its photos are LetturaFoto rows whose lettura_id is
 * lettura_extra_id.
 */
@Table(name = "nuove_utenze", id = "id")
public class LetturaExtra extends Model {

    @Column(name = "id")
    @Expose
    public int lettura_extra_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "appalto_id")
    @Expose
    public int appalto_id;

    @Column(name = "lavorazione_id")
    @Expose
    public int lavorazione_id;

    @Column(name = "progressivo")
    @Expose
    public int progressivo;

    @Column(name = "sequenza")
    @Expose
    public int sequenza;

    /**
     * The letturista_numero of the terminal.
     */
    @Column(name = "terminale")
    @Expose
    public int terminale;

    /**
     * A long, so codes beyond the int limit of 2147483647 still fit.
     */
    @Column(name = "codice_utente")
    @Expose
    public long codice_utente;

    /**
     * The length values go only into the column definition; SQLite does not enforce them, so a
     * longer string is stored whole.
     */
    @Column(name = "indirizzo", length = 100)
    @Expose
    public String indirizzo;

    @Column(name = "civico", length = 10)
    @Expose
    public String civico;

    @Column(name = "scala", length = 5)
    @Expose
    public String scala;

    @Column(name = "interno", length = 5)
    @Expose
    public String interno;

    @Column(name = "piano", length = 5)
    @Expose
    public String piano;

    @Column(name = "localita", length = 100)
    @Expose
    public String localita;

    @Column(name = "cap", length = 6)
    @Expose
    public String cap;

    /**
     * acc and acc_nuova are single-character codes, the same acc codes that Locazione.posizione
     * and acc_implicata use.
     */
    @Column(name = "acc", length = 1)
    @Expose
    public String acc;

    @Column(name = "acc_nuova", length = 1)
    @Expose
    public String acc_nuova;

    @Column(name = "matricola", length = 30)
    @Expose
    public String matricola;

    @Column(name = "lettura")
    @Expose
    public String lettura;

    @Column(name = "portata")
    @Expose
    public String portata;

    @Column(name = "classe")
    @Expose
    public String classe;

    @Column(name = "cifre", length = 3)
    @Expose
    public String cifre;

    /**
     * Mensola and isolato joined by "|".
     */
    @Column(name = "extra", length = 500)
    @Expose
    public String extra;

    @Column(name = "nota", length = 100)
    @Expose
    public String nota;

    /**
     * Coordinates are kept as text of up to 16 characters, not as numbers, so the stored string
     * comes back exactly as it was saved.
     */
    @Column(name = "latitudine", length = 16)
    @Expose
    public String latitudine;

    @Column(name = "longitudine", length = 16)
    @Expose
    public String longitudine;

    @Column(name = "data_lettura", length = 10)
    @Expose
    public String data_lettura;

    @Column(name = "ora_lettura", length = 8)
    @Expose
    public String ora_lettura;

    @Column(name = "flag_foto_1")
    @Expose
    public int flag_foto_1;

    @Column(name = "flag_foto_2")
    @Expose
    public int flag_foto_2;

    @Column(name = "flag_foto_3")
    @Expose
    public int flag_foto_3;

    /**
     * Photo rows, saved with the record; not sent.
     */
    @Expose(serialize = false, deserialize = false)
    public List<LetturaFoto> Fotos = new ArrayList<LetturaFoto>();

    /**
     * Base64 content, file name and CRC of photos 1 to 3, filled only for the upload.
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
}
