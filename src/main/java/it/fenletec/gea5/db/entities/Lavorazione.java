/*
 * Maps one row of ActiveAndroid table lavorazione, with lavorazione_id as the id column and fields
 * filled from JSON through Gson. toString lists all five fields, one per line.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "lavorazione", id = "lavorazione_id")
public class Lavorazione extends Model {
    @Column(name = "lavorazione_id")
    @Expose
    public int lavorazione_id;

    /**
     * The name column is declared with length 50 and is nullable, unlike the three int columns
     * marked notNull.
     */
    @Column(name = "lavorazione_nome", length = 50)
    @Expose
    public String lavorazione_nome;

    /**
     * Read from the JSON key ente, not lavorazione_ente, while the column keeps the longer name.
     */
    @Column(name = "lavorazione_ente", notNull = true)
    @Expose
    @SerializedName("ente")
    public int lavorazione_ente;

    @Column(name = "lavorazione_progressivo", notNull = true)
    @Expose
    public int lavorazione_progressivo;

    @Column(name = "lavorazione_sede_id", notNull = true)
    @Expose
    public int lavorazione_sede_id;

    @Override
    public String toString() {
        String stringAppalto = "";
        stringAppalto += "lavorazione_id= "+ lavorazione_id + "\n";
        stringAppalto += "lavorazione_ente= "+ lavorazione_ente + "\n";
        stringAppalto += "lavorazione_progressivo= "+ lavorazione_progressivo + "\n";
        stringAppalto += "lavorazione_sede_id= "+ lavorazione_sede_id + "\n";
        stringAppalto += "lavorazione_nome= "+ lavorazione_nome + "\n";
        return stringAppalto;
    }
}
