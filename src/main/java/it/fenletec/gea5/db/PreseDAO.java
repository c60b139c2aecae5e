/*
 * Reads prese and their punti di erogazione from the ActiveAndroid store. It offers lookups by id
 * or by campo_collegato, filtered and sorted lists for a configurazione's ente and fornitura,
 * checks on fascetta codes, riga/colonna clashes and lettura links, and the set of rows to upload.
 * A non-null data_ora_cancellazione marks a row as deleted, and most queries filter those rows
 * out. getPreseToUpload builds on getPuntiErogazioneByPresaId and fills each presa's photos and
 * modified erogazioni in memory, reading photo folders through AppContext.StorageEngine.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.util.Base64;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;
import java.util.List;

public class PreseDAO {

    public static PuntoPresa getPuntoPresaById(String presaId) {
        return new Select()
            .from(PuntoPresa.class)
            .where("punto_presa_id = ?", presaId)
            .executeSingle();
    }

    /**
     * Lists the non-deleted prese of the configurazione's ente and fornitura. A non-empty
     * searchString is a substring match on the id, so "12" matches "A120". sortType 0 orders by id
     * and 1 by data_ora, newest first; any other value throws before the query executes.
     */
    public static List<PuntoPresa> getPuntiPresa(ConfigurazioneCensimentoPrese configurazione, String searchString, int sortType) {
        From query = new Select()
            .from(PuntoPresa.class)
            .where("ente_id = ?", configurazione.ente_id)
            .and("fornitura = ?", configurazione.fornitura)
            .and("data_ora_cancellazione IS NULL");

        if (!JavaHelper.isNullOrEmpty(searchString)) {
            query = query.and("punto_presa_id LIKE ?", "%" + searchString + "%");
        }

        switch (sortType) {
            case 0: query.orderBy("punto_presa_id"); break;
            case 1: query.orderBy("data_ora DESC"); break;
            default: throw new IllegalArgumentException("Unrecognized sortType");
        }

        return query.execute();
    }

    /**
     * The inner join keeps only prese with at least one erogazione. A presa qualifies when it or
     * any of its erogazioni is flagged modificato, and grouping by punto_presa_id returns each
     * presa once even when several erogazioni match.
     */
    public static List<PuntoPresa> getPreseToUpload(Context context) {
        List<PuntoPresa> puntiPresa = new Select()
            .from(PuntoPresa.class).as("p")
                .join(PuntoErogazione.class).as("e")
                .on("p.punto_presa_id = e.punto_presa_id")
            .where("p.modificato = ?", true)
                .or("e.modificato = ?", true)
            .groupBy("p.punto_presa_id")
            .execute();

        // Each plain file in the presa's photo folder is read whole and appended to photos as
        // Base64 text; subfolders are skipped.
        for (PuntoPresa puntoPresa : puntiPresa) {
            File photosFolder = AppContext.StorageEngine.getDirectory(context, puntoPresa.getPhotosFolderName());

            for (File file : photosFolder.listFiles()) {
                if (!file.isDirectory()) {
                    puntoPresa.photos.add(Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT));
                }
            }

            // allowDeleted is true here, so a modified erogazione that was soft-deleted is still
            // attached; unmodified ones are skipped whether deleted or not.
            List<PuntoErogazione> erogazioni = getPuntiErogazioneByPresaId(puntoPresa.punto_presa_id, null, true);

            for (PuntoErogazione puntoErogazione : erogazioni) {
                if (!puntoErogazione.modificato) {
                    continue;
                }

                puntoPresa.puntiErogazione.add(puntoErogazione);

                File innerPhotosFolder = AppContext.StorageEngine.getDirectory(context, puntoErogazione.getPhotosFolderName());

                for (File file : innerPhotosFolder.listFiles()) {
                    if (!file.isDirectory()) {
                        puntoErogazione.photos.add(Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT));
                    }
                }
            }
        }

        return puntiPresa;
    }

    public static PuntoErogazione getPuntoErogazioneById(String erogazioneId) {
        return new Select()
            .from(PuntoErogazione.class)
            .where("punto_erogazione_id = ?", erogazioneId)
            .executeSingle();
    }

    /**
     * Finds the active configurazione for the lettura's ente and fornitura and takes the value
     * JavaHelper.get returns for the lettura and the configured campo_collegamento. It returns a
     * non-deleted erogazione whose campo_collegato equals that value. A matching configurazione
     * must exist, because its field is read directly.
     */
    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(Lettura lettura) {
        ConfigurazioneCensimentoPrese configurazione = getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
        return new Select()
            .from(PuntoErogazione.class)
            .where("campo_collegato = ?", new Object[]{JavaHelper.get(lettura, configurazione.campo_collegamento)})
            .and("data_ora_cancellazione IS NULL")
            .executeSingle();
    }

    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(String searchString) {
        return new Select()
            .from(PuntoErogazione.class)
            .where("campo_collegato = ?", searchString)
            .and("data_ora_cancellazione IS NULL")
            .executeSingle();
    }

    /**
     * Uses the same filters and sortType values as getPuntiPresa, but over erogazioni joined to
     * their presa, and both the erogazione and its presa must be non-deleted. Search text matches
     * as a substring on the presa id, the erogazione id or campo_collegato. sortType 0 orders by
     * presa id, then by erogazione id.
     */
    public static List<PuntoErogazione> getPuntiErogazione(ConfigurazioneCensimentoPrese configurazione, String searchString, int sortType) {
        From query = new Select()
            .from(PuntoErogazione.class).as("e")
            .join(PuntoPresa.class).as("p")
            .on("p.punto_presa_id = e.punto_presa_id")
            .where("p.ente_id = ?", configurazione.ente_id)
            .and("p.fornitura = ?", configurazione.fornitura)
            .and("p.data_ora_cancellazione IS NULL")
            .and("e.data_ora_cancellazione IS NULL");

        if (!JavaHelper.isNullOrEmpty(searchString)) {
            query = query.where(
                "(p.punto_presa_id LIKE ? OR e.punto_erogazione_id LIKE ? OR e.campo_collegato LIKE ?)",
                "%" + searchString + "%",
                "%" + searchString + "%",
                "%" + searchString + "%"
            );
        }

        switch (sortType) {
            case 0: query.orderBy("p.punto_presa_id, e.punto_erogazione_id"); break;
            case 1: query.orderBy("e.data_ora DESC"); break;
            default: throw new IllegalArgumentException("Unrecognized sortType");
        }

        return query.execute();
    }

    /**
     * Returns the erogazioni of one presa with no ordering. allowDeleted true keeps soft-deleted
     * rows, and a non-empty searchString matches as a substring on either id or campo_collegato.
     */
    public static List<PuntoErogazione> getPuntiErogazioneByPresaId(String puntoPresaId, String searchString, boolean allowDeleted) {
        From query = new Select()
            .from(PuntoErogazione.class)
            .where("punto_presa_id = ?", puntoPresaId);

        if (!allowDeleted) {
            query = query.where("data_ora_cancellazione IS NULL");
        }

        if (!JavaHelper.isNullOrEmpty(searchString)) {
            query = query.where(
                "(punto_presa_id LIKE ? OR punto_erogazione_id LIKE ? OR campo_collegato LIKE ?)",
                "%" + searchString + "%",
                "%" + searchString + "%",
                "%" + searchString + "%"
            );
        }

        return query.execute();
    }

    /**
     * Returns erogazioni that are not linked (campo_collegato NULL), not deleted and whose id
     * contains needle, oldest data_ora first. A null needle becomes "%%", which matches every such
     * row that has an id.
     */
    public static List<PuntoErogazione> searchPuntiErogazioneWithoutCampoCollegato(String needle) {
        return new Select()
            .from(PuntoErogazione.class)
            .where("punto_erogazione_id LIKE ?", "%" + (needle == null ? "" : needle) + "%")
            .and("campo_collegato IS NULL")
            .and("data_ora_cancellazione IS NULL")
            .orderBy("data_ora")
            .execute();
    }

    /**
     * A code is available when a Fascetta row with that code and type exists and no presa (type
     * "P") or erogazione (type "E") uses it as its id; each left join only matches rows of its own
     * type. For example, code "X1" of type "P" stops being available once a presa with id "X1" is
     * stored, even a deleted one, because no deletion filter applies.
     */
    public static boolean isFascettaAvailable(String code, String type) {
        return new Select()
            .from(Fascetta.class).as("f")
                .leftJoin(PuntoPresa.class).as("p")
                .on("f.codice = p.punto_presa_id AND f.tipo = ?", "P")
                .leftJoin(PuntoErogazione.class).as("e")
                .on("f.codice = e.punto_erogazione_id AND f.tipo = ?", "E")
            .where("p.punto_presa_id IS NULL")
            .and("e.punto_erogazione_id IS NULL")
            .and("f.codice = ?", code)
                .and("f.tipo = ?", type)
            .exists();
    }

    /**
     * True when another erogazione of the same presa already has this riga and colonna. The
     * erogazione itself is excluded by id, so saving it at its current position does not clash.
     * Soft-deleted rows still count.
     */
    public static boolean existsErogazioneWithSameRigaAndColonna(PuntoErogazione erogazione, int riga, int colonna) {
        return new Select()
            .from(PuntoErogazione.class)
            .where("punto_erogazione_id != ?", erogazione.punto_erogazione_id)
            .and("punto_presa_id = ?", erogazione.punto_presa_id)
            .and("riga = ?", riga)
            .and("colonna = ?", colonna)
            .exists();
    }

    /**
     * Only a configuration whose ente is stored counts, as PuntiPagerActivity lists only those.
     */
    public static boolean hasActiveConfigurazione() {
        return new Select()
            .from(ConfigurazioneCensimentoPrese.class)
            .as("c")
            .join(Ente.class).as("e").on("c.ente_id = e.ente_id")
            .where("c.attiva = ?", true)
            .exists();
    }

    /**
     * Returns an active configurazione for the ente and fornitura, or null when none exists; if
     * several match, executeSingle yields just one.
     */
    public static ConfigurazioneCensimentoPrese getConfgurazioneByEnteAndFornitura(int ente_id, String fornitura) {
        return new Select()
            .from(ConfigurazioneCensimentoPrese.class)
            .where("ente_id = ?", ente_id)
            .and("fornitura = ?", fornitura)
            .and("attiva = ?", true)
            .executeSingle();
    }

    /**
     * Returns the erogazione only if it is not deleted, its presa is not deleted, and its
     * campo_collegato equals the configured column of the lettura with letturaId.
     * campo_collegamento is pasted into the join as a column of Lettura's table, so it must name
     * one.
     */
    public static PuntoErogazione getPuntoErogazioneForCampoCollegatoCheck(int letturaId, ConfigurazioneCensimentoPrese configurazione, String erogazioneId) {
        return new Select()
            .from(PuntoErogazione.class).as("e")
                .join(PuntoPresa.class).as("p")
                .on("e.punto_presa_id = p.punto_presa_id")
                .join(Lettura.class).as("l")
                .on("e.campo_collegato = l." + configurazione.campo_collegamento)
            .where("e.data_ora_cancellazione IS NULL")
                .and("p.data_ora_cancellazione IS NULL")
                .and("e.punto_erogazione_id = ?", erogazioneId)
                .and("l.lettura_id = ?", letturaId)
            .executeSingle();
    }

}
