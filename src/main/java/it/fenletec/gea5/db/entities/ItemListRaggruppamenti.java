/*
 * Carries one grouping row's counts and derived shares. Each constructor takes the total, read and
 * impossible counts, derives the untreated count and three fractions of the total, and raises them
 * to fixed floors. The second constructor also stores three acc_ counters. No constructor sets id
 * or comune, so they keep their defaults.
 */
package it.fenletec.gea5.db.entities;

public class ItemListRaggruppamenti {

    public String nonno;
    public String padre;
    public String descrizione;
    public int totali;
    public int letture;
    public int non_trattate;
    public int ordine_vie;
    public int ordine_utenti;
    public int impossibili;
    public float percentualeLette;
    public float percentualeNonLette;
    public float percentualeNonTrattate;
    public int id;
    public String comune;
    public int acc_a;
    public int acc_n;
    public int acc_p;

    /*CONSTRUCTOR*/
    public ItemListRaggruppamenti
            (String nonno, String padre, String descrizione, int totali, int letture, int impossibili,int ordine_vie, int ordine_utenti) {
        this.nonno=nonno;
        this.padre=padre;
        this.descrizione=descrizione;
        this.totali=totali;
        this.letture=letture;
        this.non_trattate=non_trattate;
        // Untreated is totali minus reads and impossibles: totali 20, letture 15 and impossibili 1
        // give 4. It goes negative when those two counts exceed totali.
        this.non_trattate=totali-(letture+impossibili);
        this.ordine_vie=ordine_vie;
        this.ordine_utenti=ordine_utenti;
        this.impossibili=impossibili;
        // Only the parameter becomes 1, so the totali field keeps 0 while the divisions below get
        // a non-zero divisor.
        if(totali==0) { totali=1; }
        // These are fractions, not percentages: 15 of 20 gives 0.75.
        this.percentualeLette=(float) ((double)letture/totali);
        this.percentualeNonLette=(float) ((double)impossibili/totali);
        this.percentualeNonTrattate=(float) ((double)non_trattate/totali);

        // The read and impossible shares are raised to at least 0.1, so 1 impossible out of 20
        // turns 0.05 into 0.1. The untreated share only has negative values raised to 0.
        if(this.percentualeLette<0.1) {this.percentualeLette=0.1f;}
        if(this.percentualeNonLette<0.1) {this.percentualeNonLette=0.1f;}
        if(this.percentualeNonTrattate<=0) {this.percentualeNonTrattate=0.0f;}
    }

    /*CONSTRUCTOR*/
    public ItemListRaggruppamenti
            (String nonno, String padre, String descrizione, int totali, int letture, int impossibili,int ordine_vie, int ordine_utenti, int reading_acc_a, int reading_acc_n, int reading_acc_p) {
        this.nonno=nonno;
        this.padre=padre;
        this.descrizione=descrizione;
        this.totali=totali;
        this.letture=letture;
        this.non_trattate=non_trattate;
        this.non_trattate=totali-(letture+impossibili);
        this.ordine_vie=ordine_vie;
        this.ordine_utenti=ordine_utenti;
        this.impossibili=impossibili;
        // The extra counters are stored as given; the shares below are computed exactly as in the
        // first constructor.
        this.acc_a=reading_acc_a;
        this.acc_n=reading_acc_n;
        this.acc_p=reading_acc_p;
        if(totali==0) { totali=1; }
        this.percentualeLette=(float) ((double)letture/totali);
        this.percentualeNonLette=(float) ((double)impossibili/totali);
        this.percentualeNonTrattate=(float) ((double)non_trattate/totali);


        if(this.percentualeLette<0.1) {this.percentualeLette=0.1f;}
        if(this.percentualeNonLette<0.1) {this.percentualeNonLette=0.1f;}
        if(this.percentualeNonTrattate<=0) {this.percentualeNonTrattate=0.0f;}
    }

}
