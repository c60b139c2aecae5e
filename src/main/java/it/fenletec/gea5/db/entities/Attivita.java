package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One answer of a form field, given for an entity (an alert, a presa, an erogazione...). The
 * entity is named by its table name (entita_tipo) and its own id (entita_id). The server
 * acknowledges uploaded rows by uuid.
 */
@Table(name = "attivita")
public class Attivita extends Model {

    @Column(name = "uuid", notNull = true)
    @Expose
    public String uuid;

    /**
     * Table name of the entity, from Cache.getTableInfo(...).getTableName().
     */
    @Column(name = "entita_tipo")
    @Expose
    public String entita_tipo;

    @Column(name = "entita_id")
    @Expose
    public String entita_id;

    @Column(name = "activity_number")
    @Expose
    public int activity_number;

    @Column(name = "act_name")
    @Expose
    public String act_name;

    @Column(name = "act_type")
    @Expose
    public String act_type;

    @Column(name = "act_value")
    @Expose
    public String act_value;

    @Column(name = "act_description")
    @Expose
    public String act_description;

    /**
     * Stored as epoch milliseconds, which AttivitaDAO compares against.
     */
    @Column(name = "data_ora")
    @Expose
    public Date data_ora;

    @Column(name = "inviato")
    @Expose
    public boolean inviato;
}
