package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * An operation the reader can tick on an activity field, per ente. The server id is the row id.
 */
@Table(name = "operazioni", id = "id")
public class ActivityOperation extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    /**
     * The ente the operation belongs to.
     */
    @Column(name = "entity_id")
    @Expose
    public int entity_id;

    @Column(name = "code")
    @Expose
    public String code;

    @Column(name = "description")
    @Expose
    public String description;

    @Column(name = "ordine")
    @Expose
    public int ordine;
}
