package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A reminder attached to an appalto (Appalto.alert_id), shown with its optional form once per
 * period. The table name is also what Attivita.entita_tipo stores for its answers.
 */
@Table(name = "alert")
public class Alert extends Model {

    @Column(name = "alert_id", notNull = true)
    @Expose
    public int alert_id;

    /**
     * Null when the alert shows no form.
     */
    @Column(name = "form_id")
    @Expose
    public Integer form_id;

    @Column(name = "titolo")
    @Expose
    public String titolo;

    @Column(name = "messaggio")
    @Expose
    public String messaggio;

    /**
     * "giornaliero", "settimanale" or "mensile".
     */
    @Column(name = "periodicita")
    @Expose
    public String periodicita;
}
