/*
 * Static data-access helpers over the ActiveAndroid model tables: single-row and list lookups
 * built with Select, bulk saves and deletes run inside ActiveAndroid transactions, and two
 * projections of the readings whose stato is not 'SPE' into maps. The save methods share one
 * pattern: look up the stored row by the entity's own id, then either copy the new values onto it
 * with SQLUtils.update, give the incoming object the stored row id and save it, or delete the row
 * and insert again. Each transactional method marks the transaction successful only after all its
 * work, so an exception leaves endTransaction to roll the whole batch back. The class holds no
 * state of its own.
 */
package it.fenletec.gea5.db;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonsDAO {

    public static Dispositivo getDispositivoById(String uid)
    {
        // A null uid is bound as an empty string so the where clause always receives a non-null
        // argument.
        Log.d("LOG_DB_QUERY", "getDispositivoById ID " + uid );
        return new Select().from(Dispositivo.class).where("uid = ?",  uid == null ? "" : uid).executeSingle();
    }

    public static Letturista getLetturista()
    {
        // With no WHERE clause executeSingle returns the first row of the table, or null when the
        // table is empty; getDispositivo below behaves the same way.
        return new Select().from(Letturista.class).executeSingle();
    }

    public static List<TipoRilevazione> getTipiRilevazione()
    {
        Log.d("LOG_DB_QUERY", "getTipiRilevazione ");
        List<TipoRilevazione> entities = new Select().from(TipoRilevazione.class).execute();
        return entities;
    }

    public static Dispositivo getDispositivo()
    {
        return new Select().from(Dispositivo.class).executeSingle();
    }

    public static Segnalazione getSignalForConsume(String type, int entity_id)
    {
        return new Select().from(Segnalazione.class).where("flag_consumo=?",type).where("ente_id=?", entity_id).executeSingle();
    }

    public static CaricoTerminale getCaricoById(int id)
    {
        return new Select().from(CaricoTerminale.class).where("carico_id = ?", id).executeSingle();
    }

    public static List<CaricoTerminale> getCarichi(){
        return new Select().from(CaricoTerminale.class).execute();
    }


    public static Form getForm(int id){
        return new Select().from(Form.class).where("form_id = ?", id).executeSingle();
    }

    public static Alert getAlert(int id){
        return new Select().from(Alert.class).where("alert_id = ?", id).executeSingle();
    }

    public static Magazzino getMagazzinoByArticoloAndMatricola(String articolo, String matricola )
    {
        Magazzino e = new Select().from(Magazzino.class).where("articolo = ?", articolo).and("matricola = ?", matricola).executeSingle();
        return e;
    }

    public static List<MagazzinoConsumabili> getAvailableConsumabiliByEnte(int id){
        // Only consumables with a remaining quantity above zero are returned, sorted by article;
        // rows at zero or below are left out.
        return new Select().from(MagazzinoConsumabili.class).where("ente_id = ?", id).and("quantita_residua > 0").orderBy("articolo").execute();
    }

    public static MagazzinoConsumabili getConsumabileByArticoloAndEnte(String articolo, int ente_id){
        return new Select().from(MagazzinoConsumabili.class).where("articolo = ?", articolo).and("ente_id = ?", ente_id).executeSingle();
    }

    /**
     * Maps each end date of the non-suspended readings to its distinct time slots.
     */
    public static Map<String, List<String>> getReadingDatetime() {

        Log.d("LOG_DB_QUERY", "getReadingDatetime ");

        // Only these three columns are selected, so the other fields of the returned Lettura
        // objects are not filled from the database.
        List<Lettura> entities = new Select("lettura_id","data_fine","fascia_oraria").from(Lettura.class).where("stato != 'SPE'").execute();
        Map<String, List<String>> mapDatetime = new HashMap<String, List<String>>();

        for (Lettura reading : entities) {

            // Readings without an end date cannot be keyed and are skipped.
            if (reading.data_fine == null || reading.data_fine.isEmpty()) continue;

            List<String> listTimes = mapDatetime.get(reading.data_fine);
            // The first reading for a given end date starts a new list.
            if ( listTimes == null || listTimes.size() == 0) listTimes = new ArrayList<String>();

            // Slots are added once per date, so readings (D1,A), (D1,A), (D1,B), (D2,empty) give
            // {D1:[A,B], D2:[]}; a date whose readings have no slot still appears with an empty
            // list.
            if (reading.fascia_oraria != null && !reading.fascia_oraria.isEmpty()
                    && !listTimes.contains(reading.fascia_oraria)) listTimes.add(reading.fascia_oraria);
            mapDatetime.put(reading.data_fine, listTimes);
        }
        return mapDatetime;
    }

        public static void createOrUpdateLetture(List<Lettura> lettura)
        {
            // The list must be non-null, since its size is read before the transaction starts.
            Log.d("LOG_DB_QUERY", "Save Reading List " + lettura.size());
            ActiveAndroid.beginTransaction();

            try {

                for (Lettura item : lettura) {

                    Class c = Lettura.class;
                    // Model.load matches lettura_id against the table's id column, so a non-null
                    // result means this reading is already stored.
                    Lettura l = (Lettura) Lettura.load(c, item.lettura_id);
                    if(l != null)
                    {
                        // The stored row keeps its row id and receives the incoming values, so
                        // references to that row stay valid.
                        SQLUtils.update(item, l.getId());
                    }
                    else
                    {
                        item.save();
                    }

                    /*save rilevazioni*/
                    if(item.Rilevazioni != null && item.Rilevazioni.size() > 0)
                    {

                        Iterator<LetturaRilevazione> it = item.Rilevazioni.iterator();
                        // The stored measurements of this reading are fetched once and compared
                        // against every incoming measurement.
                        From from = new Select().from(LetturaRilevazione.class);
                        from.where("let_lettura_id=?", item.lettura_id);
                        List<LetturaRilevazione> listRilevazioni = from.execute();
                        while (it.hasNext()){
                            LetturaRilevazione rilevazione = it.next();
                            boolean isAlreadyInDb = false;
                            Iterator<LetturaRilevazione> itDb = listRilevazioni.iterator();
                            while(itDb.hasNext()){
                                LetturaRilevazione rilDb = itDb.next();
                                // A stored measurement with the same rilevazione_id is deleted and
                                // the incoming one saved in its place; stored measurements that
                                // match nothing incoming stay in the table.
                                if(rilDb.rilevazione_id == rilevazione.rilevazione_id){
                                    rilDb.delete();
                                    rilevazione.save();
                                    isAlreadyInDb = true;
                                }
                            }
                            if(!isAlreadyInDb){
                                rilevazione.save();
                            }
                        }
                    }

                }

                // Reached only if every reading and measurement was written; otherwise
                // endTransaction discards the partial batch.
                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }

    public static void insertFascette(List<Fascetta> fascette)
    {
        Log.d("LOG_DB_QUERY", "Save fascette List " + fascette.size());
        ActiveAndroid.beginTransaction();
        try {
            for (Fascetta item : fascette) {
                // Every strip is saved as given, without looking for an existing row first.
                item.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void createOrUpdateDispositivo(Dispositivo dispositivo)
    {
        ActiveAndroid.beginTransaction();
        try {

            // The lookup uses dispositivo_id, so a device with that id is updated in place instead
            // of being inserted twice.
            Dispositivo d = Dispositivo.load(Dispositivo.class, dispositivo.dispositivo_id);
            Log.d("LOG_DB_QUERY", "Dispositivo " + dispositivo.dispositivo_id + " = " + dispositivo.toString());
            if(d  != null)
            {
                SQLUtils.update(dispositivo, d.getId());
            }
            else
            {
                dispositivo.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void createOrUpdatePuntiPresa(List<PuntoPresa> puntiPresa)
    {
        ActiveAndroid.beginTransaction();
        try {

            for (PuntoPresa puntoPresa : puntiPresa) {
                // Existing rows are found through PreseDAO by punto_presa_id, not by the
                // ActiveAndroid row id.
                PuntoPresa p = PreseDAO.getPuntoPresaById(puntoPresa.punto_presa_id);
                if(p != null)
                {
                    // reuse the existing row id so that save() updates it
                    JavaHelper.set(puntoPresa, "mId", p.getId());
                }
                puntoPresa.save();

                // The delivery points of each taking point are processed right after it, inside
                // the same transaction; the list is expected to be non-null.
                for (PuntoErogazione puntoErogazione : puntoPresa.puntiErogazione)
                {
                    PuntoErogazione e = PreseDAO.getPuntoErogazioneById(puntoErogazione.punto_erogazione_id);
                    if(e != null)
                    {
                        // As for the taking point, the stored row id is copied in so save()
                        // overwrites that row.
                        JavaHelper.set(puntoErogazione, "mId", e.getId());
                    }
                    puntoErogazione.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }


    public static <T extends Model> void createOrUpdate(List<T> items)
    {
        // Single-list and single-item overloads both use update mode, never delete-and-reinsert.
        createOrUpdate(items, false);
    }

    public static <T extends Model> void createOrUpdate(T item)
    {
        List<T> list = new ArrayList<T>();
        list.add(item);
        createOrUpdate(list, false);
    }

    public static void deletePhoto(LetturaFoto photo)
    {
        ActiveAndroid.beginTransaction();
        try {


            // Deleting inside a transaction keeps the removal atomic with respect to other
            // transactional writes.
            photo.delete();

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves the items, matching existing rows by the table's id column.
     * With isReInsert the existing row is deleted and inserted again, otherwise it is updated.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <T extends Model> void createOrUpdate(List<T> items, boolean isReInsert)
    {
        // An empty list leaves idName unset and commits an empty transaction.
        ActiveAndroid.beginTransaction();
        String idName = null;
        try {

            for (T item : items) {

                if(idName == null)
                {
                    // The table info is read from the first item only and reused for all others,
                    // so every item in the list is expected to be of the same model class.
                    TableInfo mTableInfo = Cache.getTableInfo(item.getClass());
                    idName = mTableInfo.getIdName();
                }

                // JavaHelper reads the item field whose name equals the id column, and the value
                // is cast to int before the lookup.
                int id = (int) JavaHelper.get(item, idName);
                Model model = Model.load(item.getClass(), id);
                if(isReInsert)
                {
                    // In re-insert mode the stored row is removed first so save() writes a fresh
                    // row; an absent row simply results in a plain insert.
                    if(model != null) {
                        model.delete();
                    }
                    item.save();
                }
                else
                {
                    if(model != null)
                    {
                        // In update mode the existing row keeps its row id, which SQLUtils.update
                        // receives as the target.
                        SQLUtils.update(item, model.getId());
                    }
                    else
                    {
                        item.save();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        }

        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<Messaggio> getUndreadMessaggi()
    {
        // Unread messages are returned oldest first, while getMessaggioForList below lists every
        // message newest first.
        List<Messaggio> messaggi = new Select().from(Messaggio.class).where("flag_letto = ?", false).orderBy("data_ora asc").execute();

        return messaggi;
    }


    public static Messaggio getMessaggioById(int id)
    {
        return new Select().from(Messaggio.class).where("id = ?", id).executeSingle();
    }

    public static List<Messaggio> getMessaggiToSend()
    {
        // Messages already read but not yet sent are the ones still waiting to be sent.
        return new Select().from(Messaggio.class).where("flag_letto = ?", true).and("flag_inviato = ?", false).execute();
    }

    public static List<Messaggio> getMessaggioForList()
    {
        return new Select().from(Messaggio.class).orderBy("data_ora desc").execute();
    }


    public static Appalto getAppaltoById(int appalto_id)
    {
        Log.d("LOG_DB_QUERY", "getAppaltoById " + appalto_id );
        return new Select().from(Appalto.class).where("appalto_id = ?", appalto_id).executeSingle();
    }

    public static String getPDRLabelByAppaltoId(int appalto_id)
    {
        Appalto appalto = getAppaltoById(appalto_id);
        // The appalto is read without a null check, so an appalto with this id is expected to
        // exist.
        String label = appalto.pdr_alternative_label;

        if(label != null && !label.isEmpty())
        {
            return label;
        }
        else
        {
            // Without a custom label the caller gets the default text "PDR".
            return "PDR";
        }
    }

    public static Appalto getAppaltoByEnteId(int ente_id)
    {
        Log.d("LOG_DB_QUERY", "getAppaltoByEnteId " + ente_id );
        return new Select().from(Appalto.class).where("ente_id = ?", ente_id).executeSingle();
    }

    public static GeaSystem getGeaSystem()
    {
        Log.d("LOG_DB_QUERY", "getGeaSystem ");
        return new Select().from(GeaSystem.class).executeSingle();
    }

    public static void clearMainTables()
    {
        ActiveAndroid.beginTransaction();
        try {
            // All fourteen tables are emptied in one transaction, so either all of them are
            // cleared or, on failure, none are.
            new Delete().from(Lettura.class).execute();
            new Delete().from(LetturaRilevazione.class).execute();
            new Delete().from(LetturaFoto.class).execute();
            new Delete().from(ActivityEntity.class).execute();
            new Delete().from(Fascetta.class).execute();
            new Delete().from(PuntoErogazione.class).execute();
            new Delete().from(PuntoPresa.class).execute();
            new Delete().from(Magazzino.class).execute();
            new Delete().from(Attivita.class).execute();
            new Delete().from(Configurazione.class).execute();
            new Delete().from(Appalto.class).execute();
            new Delete().from(Sniffer.class).execute();
            new Delete().from(Lavorazione.class).execute();
            new Delete().from(RadioDato.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void clearTable(Class model)
    {
        ActiveAndroid.beginTransaction();
        try {
            // The whole table of the given model class is deleted atomically.
            new Delete().from(model).execute();
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static Map<String, String> getEncryptionKeys() {

        Map<String, String> keyMap = new HashMap<String, String>();

        // Only the reading id, radio serial and key columns are loaded, from readings whose stato
        // is not 'SPE'.
        List<Lettura> entities = new Select("lettura_id","matricola_radio","chiave_decriptazione").from(Lettura.class).where("stato != 'SPE'").execute();
        for (Lettura reading : entities) {

            if (reading.matricola_radio == null || reading.matricola_radio.isEmpty()) continue;
            if (reading.chiave_decriptazione == null || reading.chiave_decriptazione.isEmpty()) continue;
            // Keys containing a space are not added to the map.
            if(reading.chiave_decriptazione.contains(" ")) continue;

            // A later reading with the same radio serial replaces the key stored for an earlier
            // one.
            keyMap.put(reading.matricola_radio,reading.chiave_decriptazione);
        }
        // Only the number of entries is logged, not the keys themselves.
        Log.i("keyMap", "keys loaded: " + keyMap.size());
        return keyMap;
    }

    public static void dropConfigurazioni()
    {
        // This delete and dropAppalti below run without an explicit transaction.
        new Delete().from(Configurazione.class).execute();
    }

    public static void dropAppalti()
    {
        new Delete().from(Appalto.class).execute();
    }
}
