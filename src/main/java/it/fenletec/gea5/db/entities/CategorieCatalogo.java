package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A catalogue category, downloaded and kept; nothing reads it yet.
 */
@Table(name = "categorie_cataloghi", id = "id")
public class CategorieCatalogo extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    /**
     * The nome_campo of the Catalogo rows of this category.
     */
    @Column(name = "nome_campo")
    @Expose
    public String nome_campo;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;
}
