/*
 * Counts rows for statistics: letture filtered by state and flags, letture and prese pending
 * upload, letture in state SPE, rows of nuove_utenze, and letture by modalita_preavviso and
 * esito_contatto. Raw-SQL counts select the matching rows and take the cursor's row count through
 * countAndClose, which closes the cursor even when counting throws. The other counts use
 * ActiveAndroid's count.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.util.ArrayList;
import java.util.List;

public class StatisticsDAO {
    /**
     * Starts from all letture not in state SPE and appends one AND condition, with its bound
     * argument, for each filter that is non-null and non-empty. cartolina acts only as a switch
     * and its text is unused. When it is set, segn1, segn2 or segn3 must contain the code from
     * ReadingsDAO.getSegnalazioneCodeForPostcard, or cartolina must be above 0; if that
     * segnalazione is null, no condition is added. letturaMode "manual" requires a null or empty
     * matricola_radio, "walkby" requires a non-empty one, and other values add nothing.
     */
    public static int getLettureCount(String inclStato, String exclStato, String incLetturaEseguita, String excLetturaEseguita, String accNuova, String cartolina, String letturaMode) {
        String sql = "select * from letture where stato != 'SPE'";
        List<String> args = new ArrayList<>();

        if (inclStato != null && !inclStato.isEmpty()) {
            sql += " and stato = ?";
            args.add(inclStato);
        }

        if (exclStato != null && !exclStato.isEmpty()) {
            sql += " and stato != ?";
            args.add(exclStato);
        }

        if (incLetturaEseguita != null && !incLetturaEseguita.isEmpty()) {
            sql += " and lettura_eseguita = ?";
            args.add(incLetturaEseguita);
        }

        if (excLetturaEseguita != null && !excLetturaEseguita.isEmpty()) {
            // NULL rows are kept explicitly, because a NULL compared with != is not true in SQL.
            sql += " and (lettura_eseguita is null or lettura_eseguita != ?)";
            args.add(excLetturaEseguita);
        }

        if (accNuova != null && !accNuova.isEmpty()) {
            sql += " and acc_nuova = ?";
            args.add(accNuova);
        }

        if (cartolina != null && !cartolina.isEmpty()) {
            Segnalazione postcardSignal = ReadingsDAO.getSegnalazioneCodeForPostcard();

            if(postcardSignal !=null) {
                String postcardCode = postcardSignal.codice;
                sql += " and  (segn1 like ?  or  segn2 like ?  or segn3 like ? or cartolina>0)";
                args.add("%" + postcardCode + "%");
                args.add("%" + postcardCode + "%");
                args.add("%" + postcardCode + "%");
            }
        }

        if (letturaMode != null) {
            switch(letturaMode) {
                case "manual":
                    sql += " and (matricola_radio IS NULL or matricola_radio = '')";
                    break;

                case "walkby":
                    sql += " and matricola_radio IS NOT NULL and matricola_radio != ''";
                    break;
            }
        }

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, args.toArray(new String[0]));

        return countAndClose(c);
    }

    private static int countAndClose(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Counts letture in state LET, plus those in ASS or CAR whose data_primo_passaggio or
     * esito_contatto is non-empty. onlyReadings also adds the condition lettura_eseguita = 'E'.
     */
    public static int getLettureToUploadCount(boolean onlyReadings) {
        From query = new Select()
                .from(Lettura.class)
                .where("(stato = 'LET' OR (stato IN ('ASS', 'CAR') AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))");

        if (onlyReadings) {
            query = query.where("lettura_eseguita = ?", "E");
        }

        return query.count();
    }

    public static int getCountOldReadings() {
        String sql = "select * from letture where stato = 'SPE'";
        return countAndClose(ActiveAndroid.getDatabase().rawQuery(sql, null));
    }
    /**
     * Uses the same modificato criteria as PreseDAO.getPreseToUpload, and DISTINCT counts each
     * presa once even when several of its erogazioni are modified.
     */
    public static int getPreseToUploadCount() {
        return countAndClose(ActiveAndroid.getDatabase().rawQuery("SELECT DISTINCT p.punto_presa_id " +
                "  FROM punti_presa p " +
                "  JOIN punti_erogazione e ON p.punto_presa_id = e.punto_presa_id " +
                " WHERE p.modificato = 1 OR e.modificato = 1", null));
    }

    public static int getLettureExtraCount() {
        String sql = "select * from nuove_utenze";
        return countAndClose(ActiveAndroid.getDatabase().rawQuery(sql, null));
    }

    /**
     * A row with a NULL esito_contatto falls in neither this count nor getAvvisiDaRilasciare,
     * because SQL comparisons with NULL are not true.
     */
    public static int getAvvisiRilasciati() {
        From query = new Select()
                .from(Lettura.class)
                .where("modalita_preavviso = 4 AND esito_contatto != ''");

        return query.count();
    }

    public static int getAvvisiDaRilasciare() {
        From query = new Select()
                .from(Lettura.class)
                .where("modalita_preavviso = 4 AND esito_contatto == ''");

        return query.count();
    }
}
