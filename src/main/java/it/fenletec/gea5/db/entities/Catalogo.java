package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * One choice of a catalogue field (nome_campo) of an ente; ente_id 0 holds the common ones.
 */
@Table(name = "cataloghi", id = "catalogo_id")
public class Catalogo extends Model {

    @Column(name = "catalogo_id", notNull = true)
    @Expose
    public int catalogo_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "nome_campo")
    @Expose
    public String nome_campo;

    @Column(name = "codice")
    @Expose
    public String codice;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    /**
     * Other names of the choice, separated by commas.
     */
    @Column(name = "sinonimi")
    @Expose
    public String sinonimi;

    /**
     * Spinners show the description.
     */
    @Override
    public String toString() {
        return descrizione;
    }
}
