package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A value a radio meter sent besides its reading (alarm flags, status, ...), one row per
 * matricola_radio and chiave. The server acknowledges uploaded rows by uuid.
 */
@Table(name = "radio_dati")
public class RadioDato extends Model {

    @Column(name = "uuid")
    @Expose
    public String uuid;

    @Column(name = "lettura_id")
    @Expose
    public int lettura_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "matricola_radio")
    @Expose
    public String matricola_radio;

    /**
     * What the value is: "ERROR_FLAGS", "STATUS", "ERROR_APP" (one decoded alarm, kept local)...
     */
    @Column(name = "chiave")
    @Expose
    public String chiave;

    @Column(name = "valore")
    @Expose
    public String valore;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    @Column(name = "fabbricante")
    @Expose
    public String fabbricante;

    @Column(name = "dataora_rilevazione")
    @Expose
    public String dataora_rilevazione;

    /**
     * 0 until the row is sent.
     */
    @Column(name = "inviato")
    @Expose
    public int inviato;
}
