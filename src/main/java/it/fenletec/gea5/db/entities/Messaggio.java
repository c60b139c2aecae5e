package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A message from the office, downloaded or pushed. The server id is the row id.
 */
@Table(name = "messaggi", id = "id")
public class Messaggio extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "titolo")
    @Expose
    public String titolo;

    @Column(name = "contenuto")
    @Expose
    public String contenuto;

    @Column(name = "data_ora")
    @Expose
    public Date data_ora;

    @Column(name = "flag_letto")
    @Expose
    public boolean flag_letto;

    /**
     * True once the server knows the message was read. Local only.
     */
    @Column(name = "flag_inviato")
    public boolean flag_inviato;
}
