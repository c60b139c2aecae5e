package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * One answer given on a reading's activity field. Rows are linked to their Lettura by reading_id
 * and travel as JSON inside Lettura.mActivities.
 */
@Table(name = "letture_attivita")
public class ActivityEntity extends Model {

    @Column(name = "reading_id")
    @Expose
    public int reading_id;

    /**
     * The OrderNumber (FieldOrder) of the layout field this answer belongs to. An int, so that
     * comparing it with the Integer FieldOrder compares values.
     */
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

    @Column(name = "act_required")
    @Expose
    public boolean act_required;

    /**
     * The reading's ente_id.
     */
    @Column(name = "entity_id")
    @Expose
    public int entity_id;

    /**
     * The reading's appalto_id.
     */
    @Column(name = "office_id")
    @Expose
    public int office_id;

    /**
     * The reading's progressivo.
     */
    @Column(name = "progressive")
    @Expose
    public int progressive;

    /**
     * The reading's sequenza.
     */
    @Column(name = "sequence")
    @Expose
    public int sequence;
}
