package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A utility company the readings are done for. The raw queries join it as "ente" (or "Ente").
 */
@Table(name = "ente", id = "ente_id")
public class Ente extends Model {

    @Column(name = "ente_id", notNull = true)
    @Expose
    public int ente_id;

    @Column(name = "ente_descrizione")
    @Expose
    public String ente_descrizione;
}
