package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A stock item (articolo, matricola) loaded on the terminal. stato is "" while the item is free
 * and "installato" once used on a reading; used items are sent back and then deleted.
 */
@Table(name = "magazzino")
public class Magazzino extends Model {

    @Column(name = "magazzino_id", notNull = true)
    @Expose
    public int magazzino_id;

    @Column(name = "articolo")
    @Expose
    public String articolo;

    @Column(name = "matricola")
    @Expose
    public String matricola;

    @Column(name = "stato")
    @Expose
    public String stato;

    /**
     * When the item was used; null while it is free.
     */
    @Column(name = "data_out")
    @Expose
    public Date data_out;
}
