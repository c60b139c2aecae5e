package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A reading layout (config_xml) and the readings it applies to. Each filter is unset when negative
 * (numbers) or null, empty or "*" (texts); ReadingConfigHelper picks the best match.
 */
@Table(name = "configurazioni", id = "configurazione_id")
public class Configurazione extends Model {

    @Column(name = "configurazione_id", notNull = true)
    @Expose
    public int configurazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "appalto_id")
    @Expose
    public int appalto_id;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    @Column(name = "lavorazione_id")
    @Expose
    public int lavorazione_id;

    @Column(name = "indice_file")
    @Expose
    public int indice_file;

    @Column(name = "modalita_preavviso")
    @Expose
    public int modalita_preavviso;

    /**
     * 1 when the layout is for readings with a matricola_correttore.
     */
    @Column(name = "flag_correttore")
    @Expose
    public int flag_correttore;

    @Column(name = "fornitura")
    @Expose
    public String fornitura;

    @Column(name = "periodicita")
    @Expose
    public String periodicita;

    @Column(name = "stato_contatore")
    @Expose
    public String stato_contatore;

    @Column(name = "config_xml")
    @Expose
    public String config_xml;
}
