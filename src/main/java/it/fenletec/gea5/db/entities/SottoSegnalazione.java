package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * A detail of a Segnalazione (codice_segnalazione) for an ente and sede. The fornitura columns
 * A, G, T and E are 1 where the detail applies, as in Segnalazione.
 */
@Table(name = "sotto_segnalazioni", id = "sotto_segnalazione_id")
public class SottoSegnalazione extends Model {

    @Column(name = "sotto_segnalazione_id", notNull = true)
    @Expose
    public int sotto_segnalazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    @Column(name = "codice_segnalazione")
    @Expose
    public String codice_segnalazione;

    @Column(name = "codice")
    @Expose
    public String codice;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    @Column(name = "A")
    @Expose
    public int A;

    @Column(name = "G")
    @Expose
    public int G;

    @Column(name = "T")
    @Expose
    public int T;

    @Column(name = "E")
    @Expose
    public int E;

    /**
     * Above 0 when choosing it asks for a note.
     */
    @Column(name = "flag_nota")
    @Expose
    public int flag_nota;

    /**
     * Copied to Lettura.flag_sotto_segn_nota_extra.
     */
    @Column(name = "flag_nota_extra")
    @Expose
    public int flag_nota_extra;

    /**
     * "CODE" when the chosen detail is stored by its code, otherwise by its description.
     */
    @Column(name = "flag_restituzione")
    @Expose
    public String flag_restituzione;
}
