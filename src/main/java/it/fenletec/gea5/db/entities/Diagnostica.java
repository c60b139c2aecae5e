package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * One diagnostic code of a Contatore, for one entry (voce) or for all of them (voce -1).
 */
@Table(name = "diagnostiche", id = "id")
public class Diagnostica extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "contatore_id")
    @Expose
    public int contatore_id;

    @Column(name = "voce")
    @Expose
    public int voce;

    @Column(name = "codice")
    @Expose
    public String codice;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;
}
