package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * The reader using this terminal. The server id is the row id; the whole object is sent back when
 * the FCM token or the terminal number changes.
 */
@Table(name = "letturisti", id = "letturista_id")
public class Letturista extends Model {

    @Column(name = "letturista_id", notNull = true)
    @Expose
    public int letturista_id;

    /**
     * The terminal number.
     */
    @Column(name = "letturista_numero")
    @Expose
    public int letturista_numero;

    @Column(name = "letturista_nome")
    @Expose
    public String letturista_nome;

    @Column(name = "letturista_telefono")
    @Expose
    public String letturista_telefono;

    /**
     * PIN that unlocks the app.
     */
    @Column(name = "pin_sblocco")
    @Expose
    public String pin_sblocco;

    @Column(name = "fcm_token")
    @Expose
    public String fcm_token;

    /**
     * Above 0 when the local readings are to be wiped before the next download.
     */
    @Column(name = "fine_lavorazione")
    @Expose
    public int fine_lavorazione;

    /**
     * Above 0 when the position of the terminal is to be tracked.
     */
    @Column(name = "tracker")
    @Expose
    public int tracker;

    /**
     * versionCode of the app this terminal must run.
     */
    @Column(name = "app_version_code")
    @Expose
    public int app_version_code;
}
