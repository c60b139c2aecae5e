/*
 * Static ActiveAndroid queries on the Attivita table, where each activity row points to another
 * entity through that entity's table name in entita_tipo and its id in entita_id.
 */
package it.fenletec.gea5.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Attivita;

import java.util.Date;
import java.util.List;

public class AttivitaDAO {

    public static Attivita getByEntityAndName(Class<? extends Model> entityClass, String entitaId, String attivitaName) {

        // executeSingle returns only the first row matching entity type, id and activity name.
        return new Select()
                .from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entityClass).getTableName())
                .and("entita_id = ?", entitaId)
                .and("act_name = ?", attivitaName)
                .executeSingle();

    }

    public static Attivita getLastByEntity(Class<? extends Model> entityClass, String entitaId) {

        // Sorting by data_ora descending makes the single row returned the most recent activity of
        // the entity.
        return new Select()
                .from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entityClass).getTableName())
                .and("entita_id = ?", entitaId)
                .orderBy("data_ora DESC")
                .executeSingle();

    }

    public static List<Attivita> getToSend() {

        // Selects rows whose inviato flag is still false, meaning not yet sent.
        return new Select()
                .from(Attivita.class)
                .where("inviato = ?", false)
                .execute();

    }

    public static List<Attivita> getOlderThan(Date date) {

        // Only rows already flagged as sent qualify; the date is compared as epoch milliseconds,
        // so data_ora has to be stored in that form.
        return new Select()
                .from(Attivita.class)
                .where("inviato = ?", true)
                .and("data_ora <= ?", date.getTime())
                .execute();

    }

}
