/*
 * Stores each raw_message with its detection time, matricola_radio and send state, and caps how
 * many unsent rows may pile up.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.common.AppContext;

import java.util.Date;

@Table(name = "sniffer", id = "id")
public class Sniffer extends Model {

    @Column(name = "raw_message")
    @Expose
    public String raw_message;
    
    @Column(name = "data_ora_rilevazione")
    @Expose
    public String data_ora_rilevazione;
    
    @Column(name = "matricola_radio")
    @Expose
    public String matricola_radio;

    @Column(name = "data_invio")
    @Expose
    public Date data_invio;

    @Column(name = "inviato")
    @Expose
    public int inviato;

    /**
     * Counts rows with inviato = 0 and returns true once that count reaches the
     * Firebase-configured maximum. With a maximum of 100, 99 unsent rows give false and 100 give
     * true.
     */
    public static boolean isLimitReached() {
        return new Select().from(Sniffer.class).where("inviato = 0").count() >= AppContext.FirebaseSettings.getMaxNotSentSniffer();
    }
}
