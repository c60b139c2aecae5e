package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Where a meter can be placed, per ente and accessibility (posizione, "*" for any).
 */
@Table(name = "locazioni", id = "locazione_id")
public class Locazione extends Model {

    @Column(name = "locazione_id", notNull = true)
    @Expose
    public int locazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "codice")
    @Expose
    public String codice;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    /**
     * The accessibility (acc) this location is shown for, or "*".
     */
    @Column(name = "posizione")
    @Expose
    public String posizione;

    /**
     * The accessibility that choosing this location sets, or null.
     */
    @Column(name = "acc_implicata")
    @Expose
    public String acc_implicata;

    /**
     * Above 0 when choosing this location asks for a description of where the meter is.
     */
    @Column(name = "flag_descrizione_ubicazione")
    @Expose
    public int flag_descrizione_ubicazione;
}
