package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A form layout (config_xml, the same XML as the reading layouts) with its server id form_id.
 */
@Table(name = "form")
public class Form extends Model {

    @Column(name = "form_id", notNull = true)
    @Expose
    public int form_id;

    @Column(name = "config_xml")
    @Expose
    public String config_xml;
}
