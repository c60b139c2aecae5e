package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * System settings of the terminal: the printer kind (system_id, 0 to 4) and the GPS update
 * interval in seconds.
 */
@Table(name = "gea_system", id = "id")
public class GeaSystem extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "system_id")
    @Expose
    public int system_id;

    @Column(name = "intervallo_aggiornamento_gps")
    @Expose
    public int intervallo_aggiornamento_gps;
}
