package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * One value read on a meter (index, tariff, heat...) for the Lettura whose lettura_id is
 * let_lettura_id. It travels as JSON inside Lettura.Rilevazioni.
 */
@Table(name = "letture_rilevazioni")
public class LetturaRilevazione extends Model {

    @Column(name = "rilevazione_id")
    @Expose
    public int rilevazione_id;

    /**
     * rilevazione_id of the parent value, or null. A parent has its own id here.
     */
    @Column(name = "padre_id")
    @Expose
    public Integer padre_id;

    @Column(name = "let_lettura_id")
    @Expose
    public int let_lettura_id;

    @Column(name = "let_lettura_progressivo")
    @Expose
    public int let_lettura_progressivo;

    @Column(name = "let_lettura_sequenza")
    @Expose
    public int let_lettura_sequenza;

    /**
     * A TipoRilevazione code, such as "Cr" or "Ct".
     */
    @Column(name = "tipo_rilevazione")
    @Expose
    public String tipo_rilevazione;

    @Column(name = "lettura")
    @Expose
    public String lettura;

    @Column(name = "ora_lettura")
    @Expose
    public String ora_lettura;

    /**
     * Where the value comes from in a radio frame ("13..." heat, "80..."/"81..." tariffs).
     */
    @Column(name = "lettura_map")
    @Expose
    public String lettura_map;

    @Column(name = "lettura_precedente_ente")
    @Expose
    public String lettura_precedente_ente;

    @Column(name = "limite_minimo")
    @Expose
    public String limite_minimo;

    @Column(name = "limite_massimo")
    @Expose
    public String limite_massimo;

    /**
     * Anomaly flag of the value.
     */
    @Column(name = "flag")
    @Expose
    public String flag;

    @Column(name = "oltre_al_max")
    @Expose
    public int oltre_al_max;

    @Column(name = "delta_tempo")
    @Expose
    public int delta_tempo;

    @Column(name = "tentativi")
    @Expose
    public int tentativi;

    /**
     * Maximum number of digits of the value; 0 or less for no limit.
     */
    @Column(name = "lunghezza_max")
    @Expose
    public int lunghezza_max;
}
