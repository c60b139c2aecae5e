package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * How prese and erogazioni are surveyed for one ente and fornitura. Rows are matched to the
 * server's by configurazione_id; screens pass the local row id.
 */
@Table(name = "configurazioni_censimento_prese")
public class ConfigurazioneCensimentoPrese extends Model {

    @Column(name = "configurazione_id", notNull = true)
    @Expose
    public int configurazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "fornitura")
    @Expose
    public String fornitura;

    @Column(name = "attiva")
    @Expose
    public boolean attiva;

    /**
     * Name of the letture column an erogazione is linked by; it is put into SQL as it is, so it
     * must be a real column name.
     */
    @Column(name = "campo_collegamento")
    @Expose
    public String campo_collegamento;

    @Column(name = "mostra_campo_collegamento")
    @Expose
    public boolean mostra_campo_collegamento;

    @Column(name = "genera_punto_presa_id")
    @Expose
    public boolean genera_punto_presa_id;

    @Column(name = "genera_punto_erogazione_id")
    @Expose
    public boolean genera_punto_erogazione_id;

    /**
     * Regular expression a typed presa id must match; null or empty for any.
     */
    @Column(name = "regola_punto_presa_id")
    @Expose
    public String regola_punto_presa_id;

    @Column(name = "regola_punto_erogazione_id")
    @Expose
    public String regola_punto_erogazione_id;

    @Column(name = "flag_fascette")
    @Expose
    public boolean flag_fascette;

    @Column(name = "flag_gps_manuale")
    @Expose
    public boolean flag_gps_manuale;

    /**
     * Minimum number of photos of a presa.
     */
    @Column(name = "foto_punto_presa")
    @Expose
    public int foto_punto_presa;

    @Column(name = "foto_punto_erogazione")
    @Expose
    public int foto_punto_erogazione;

    /**
     * form_id of the form shown for a presa; null or 0 for none.
     */
    @Column(name = "punto_presa_form_id")
    @Expose
    public Integer punto_presa_form_id;

    @Column(name = "punto_erogazione_form_id")
    @Expose
    public Integer punto_erogazione_form_id;
}
