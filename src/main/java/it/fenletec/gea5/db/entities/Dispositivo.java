package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * This terminal as the central server activated it: its company and site and the servers it
 * talks to. The server id is the row id; uid is the device UUID it is looked up by.
 */
@Table(name = "dispositivi", id = "dispositivo_id")
public class Dispositivo extends Model {

    @Column(name = "dispositivo_id", notNull = true)
    @Expose
    public int dispositivo_id;

    @Column(name = "uid")
    @Expose
    public String uid;

    /**
     * Above 0 when the device is active.
     */
    @Column(name = "attivo")
    @Expose
    public int attivo;

    @Column(name = "azienda_desc")
    @Expose
    public String azienda_desc;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    @Column(name = "sede_desc")
    @Expose
    public String sede_desc;

    /**
     * Base URL of the REST server, ending with "/".
     */
    @Column(name = "rest_server")
    @Expose
    public String rest_server;

    @Column(name = "activation_server")
    @Expose
    public String activation_server;

    @Column(name = "update_server")
    @Expose
    public String update_server;

    /**
     * "host[/folder];user;password".
     */
    @Column(name = "ftp_server")
    @Expose
    public String ftp_server;

    /**
     * "host[/folder];user;password".
     */
    @Column(name = "crash_report_server")
    @Expose
    public String crash_report_server;

    @Column(name = "oauth2_client_id")
    @Expose
    public String oauth2_client_id;

    @Column(name = "oauth2_client_secret")
    @Expose
    public String oauth2_client_secret;

    /**
     * Multi-line dump for logging; the client secret is left out.
     */
    @Override
    public String toString() {
        String stringDispositivo = "";
        stringDispositivo += "dispositivo_id= " + dispositivo_id + "\n";
        stringDispositivo += "uid= " + uid + "\n";
        stringDispositivo += "attivo= " + attivo + "\n";
        stringDispositivo += "azienda_desc= " + azienda_desc + "\n";
        stringDispositivo += "sede_id= " + sede_id + "\n";
        stringDispositivo += "sede_desc= " + sede_desc + "\n";
        stringDispositivo += "rest_server= " + rest_server + "\n";
        stringDispositivo += "activation_server= " + activation_server + "\n";
        stringDispositivo += "update_server= " + update_server + "\n";
        return stringDispositivo;
    }
}
