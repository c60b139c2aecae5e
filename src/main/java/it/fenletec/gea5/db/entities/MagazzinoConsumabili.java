package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A consumable article of an ente loaded on the terminal: quantita as loaded, quantita_residua as
 * left after what readings used.
 */
@Table(name = "magazzino_consumabili")
public class MagazzinoConsumabili extends Model {

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "articolo")
    @Expose
    public String articolo;

    @Column(name = "quantita")
    @Expose
    public int quantita;

    @Column(name = "quantita_residua")
    public int quantita_residua;

    /**
     * Spinners show the article.
     */
    @Override
    public String toString() {
        return articolo;
    }
}
