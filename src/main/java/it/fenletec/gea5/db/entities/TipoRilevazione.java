package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A kind of value read (tipo_rilevazione code, as in LetturaRilevazione) and its label.
 */
@Table(name = "tipi_rilevazione", id = "id")
public class TipoRilevazione extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "tipo_rilevazione")
    @Expose
    public String tipo_rilevazione;

    @Column(name = "etichetta")
    @Expose
    public String etichetta;
}
