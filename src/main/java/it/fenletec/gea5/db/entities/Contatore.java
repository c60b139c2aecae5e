package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A meter model with diagnostics, found by the code a reading stores in portata. Its Diagnostica
 * rows point at id.
 */
@Table(name = "contatori", id = "id")
public class Contatore extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "codice_identificativo")
    @Expose
    public String codice_identificativo;

    /**
     * Number of photos the meter needs.
     */
    @Column(name = "foto")
    @Expose
    public int foto;

    /**
     * Number of note boxes shown.
     */
    @Column(name = "nota")
    @Expose
    public int nota;

    @Column(name = "numero_voci")
    @Expose
    public int numero_voci;

    @Column(name = "num_obbligo_voci")
    @Expose
    public int num_obbligo_voci;

    /**
     * Separator of the diagnostic codes; empty means a space.
     */
    @Column(name = "separatore")
    @Expose
    public String separatore;

    @Column(name = "codice_batteria")
    @Expose
    public String codice_batteria;
}
