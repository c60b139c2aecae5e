/*
 * Queries the Sniffer table for rows not yet sent (inviato = 0) and for rows detected today. Each
 * query has a variant grouped by matricola_radio that returns one row per value. setSent flags a
 * list of rows as sent.
 */
package it.fenletec.gea5.db;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import it.fenletec.gea5.db.entities.Sniffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SnifferDAO {

    public static List<Sniffer> getSnifferToSend() {
        return new Select()
            .from(Sniffer.class)
            .where("inviato = ?", 0).execute();
    }

    public static List<Sniffer> getSnifferDeviceIdToSend() {
        return new Select()
                .from(Sniffer.class)
                .where("inviato = ?", 0).groupBy("matricola_radio").execute();
    }

    /**
     * Matches rows whose data_ora_rilevazione text starts with today's date in dd/MM/yyyy form,
     * computed in the device's default time zone.
     */
    public static List<Sniffer> getSnifferTotalToday() {
        Date date = new Date();
        SimpleDateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat("dd/MM/yyyy");
        String dateToday = DATETIME_FORMAT_DATE.format(date);
        return new Select()
                .from(Sniffer.class)
                .where("data_ora_rilevazione LIKE ?", dateToday+"%").execute();
    }

    public static List<Sniffer> getSnifferDeviceIdTotalToday() {
        Date date = new Date();
        SimpleDateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat("dd/MM/yyyy");
        String dateToday = DATETIME_FORMAT_DATE.format(date);
        return new Select()
                .from(Sniffer.class)
                .where("data_ora_rilevazione LIKE ?", dateToday+"%").groupBy("matricola_radio").execute();
    }

    /**
     * Marks the given rows (those read and sent earlier), not rows saved since: those have higher
     * ids. data_invio is set to epoch milliseconds.
     */
    public static void setSent(List<Sniffer> sent) {
        // The highest id in the list is the upper bound of the update. With an empty list it stays
        // 0, so only rows with id 0 or lower would match.
        long lastId = 0;
        for (Sniffer sniffer : sent) {
            lastId = Math.max(lastId, sniffer.getId());
        }
        new Update(Sniffer.class)
            .set("inviato = 1, data_invio = ?", new Date().getTime())
            .where("inviato = 0 AND id <= ?", lastId).execute();
    }
}
