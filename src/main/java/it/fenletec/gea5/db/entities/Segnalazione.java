/*
 * Maps one row of the segnalazioni table, whose row id column is named segnalazione_id, and the
 * matching JSON object; every stored field carries @Expose. Apart from codice, descrizione,
 * flag_consumo and print_label, all fields are ints, including the flag_ fields, which hold
 * numbers rather than booleans. An int missing from the JSON stays 0.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "segnalazioni", id = "segnalazione_id")
public class Segnalazione extends Model
{

	@Expose
	@SerializedName("id")
    @Column(name = "segnalazione_id", notNull = true)
	public int segnalazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "flag_lettura")
    @Expose
    public int flag_lettura;

    /**
     * A, G, T and E are stored under their exact uppercase names as plain int columns.
     */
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

    @Column(name = "flag_ignora_censimenti")
    @Expose
    public int flag_ignora_censimenti;

    /**
     * codice is declared with length 5 and descrizione with length 100. Both are notNull, so a
     * record needs both before it is saved.
     */
    @Column(length = 5, notNull = true, name = "codice")
    @Expose
    public String codice;

    @Column(length = 100, notNull = true, name = "descrizione")
    @Expose
    public String descrizione;

    @Column(name = "flag_cartolina")
    @Expose
    public int flag_cartolina;

    @Column(name = "flag_foto")
    @Expose
    public int flag_foto;

    @Column(name = "flag_localita")
    @Expose
    public int flag_localita;

    @Column(name = "flag_accnolet")
    @Expose
    public int flag_accnolet;

    @Column(name = "flag_sottosegnalazione_opzionale")
    @Expose
    public int flag_sottosegnalazione_opzionale;

    @Column(name = "flag_matricola")
    @Expose
    public int flag_matricola;

    @Column(name = "flag_cifre")
    @Expose
    public int flag_cifre;

    @Column(name = "flag_nota")
    @Expose
    public int flag_nota;

    @Column(name = "flag_no_autolettura")
    @Expose
    public int flag_no_autolettura;

    @Column(name = "flag_autolettura")
    @Expose
    public int flag_autolettura;

    @Column(name = "flag_non_lettura")
    @Expose
    public int flag_non_lettura;

    @Column(name = "flag_firma")
    @Expose
    public int flag_firma;

    @Column(name = "lettura_a_zero")
    @Expose
    public int lettura_a_zero;

    @Column(name = "flag_ubicazione")
    @Expose
    public int flag_ubicazione;

    @Column(name = "flag_A")
    @Expose
    public int flag_A;

    @Column(name = "flag_P")
    @Expose
    public int flag_P;

    @Column(name = "flag_N")
    @Expose
    public int flag_N;

    @Column(name = "flag_mancata_sostituzione")
    @Expose
    public int flag_mancata_sostituzione;

    @Column(name = "flag_ignora_chiuso")
    @Expose
    public int flag_ignora_chiuso;

    @Column(name = "flag_chiusura")
    @Expose
    public int flag_chiusura;

    @Column(name = "flag_civico")
    @Expose
    public int flag_civico;

    @Column(name = "flag_locazione")
    @Expose
    public int flag_locazione;

    @Column(name = "flag_indirizzo")
    @Expose
    public int flag_indirizzo;

    @Column(name = "flag_causa")
    @Expose
    public int flag_causa;

    @Column(name = "flag_lettura_facoltativa_609")
    @Expose
    public int flag_lettura_facoltativa_609;

    /**
     * Unlike the other flag_ fields, flag_consumo is text, so its values are strings rather than
     * integers.
     */
    @Column(name = "flag_consumo")
    @Expose
    public String flag_consumo;

    @Column(name = "flag_non_trovato")
    @Expose
    public int flag_non_trovato;

    /**
     * ordine and sede_id are plain ints like the flags. When the JSON omits them they stay at 0.
     */
    @Column(name = "ordine")
    @Expose
    public int ordine;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    @Column(name = "print_label")
    @Expose
    public String print_label;
}
