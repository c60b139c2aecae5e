package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A load of readings handed to this terminal; letture.carico holds its id. Serializable because
 * ReadingFilters keeps the chosen one.
 */
@Table(name = "carichi_terminali", id = "id")
public class CaricoTerminale extends Model implements Serializable {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    /**
     * The same value as id, under the column name CommonsDAO.getCaricoById looks up; save() keeps
     * it equal to id.
     */
    @Column(name = "carico_id")
    public int carico_id;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    @Override
    public Long save() {
        carico_id = id;
        return super.save();
    }

    /**
     * The label of the load in lists and on the filter button: its description, or its id when it
     * has none.
     */
    @Override
    public String toString() {
        return descrizione != null && !descrizione.isEmpty() ? descrizione : "Carico " + id;
    }
}
