package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A seal code handed to the terminal, for a presa (tipo "P") or an erogazione (tipo "E"). It is
 * free while no presa or erogazione has it as id.
 */
@Table(name = "fascette")
public class Fascetta extends Model {

    @Column(name = "codice", notNull = true)
    @Expose
    public String codice;

    @Column(name = "tipo")
    @Expose
    public String tipo;
}
