/*
 * Provides static data access for readings (Lettura rows) and their related tables, using
 * ActiveAndroid queries and some raw SQLite statements. The list loaders start a Select on the
 * shared static field from. createFromLetture then adds the conditions held in AppContext.Filters
 * and AppContext.OldFilters, CreateOrderLetture or createOrderLinearReadings picks the ORDER BY
 * from Filters.sortType, and createLimitLetture pages the result. After execute, each row gets its
 * ente description plus its rilevazioni, photos and activities. Upload loaders page readings by
 * stato and turn each photo and signature file into Base64 text with a CRC, while the grouping
 * screens get counts per ente, comune, indirizzo, civico, zona and lavorazione from raw aggregate
 * SQL built by CreateQueryLists and CreateSingleQueryList.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.model.CounterReading;
import it.fenletec.gea5.rest.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadingsDAO {
    /**
     * Query builder shared by the list loaders and the helpers createLimitLetture,
     * CreateOrderLetture, createOrderLinearReadings and the two search builders. The helpers read
     * and reassign this field instead of taking a parameter, so a loader must assign a fresh
     * Select here before calling them and must execute it before another loader starts a new one.
     * Methods in the MISC section declare a local variable with the same name, which hides this
     * field and leaves it untouched.
     */
    private static From from;

    /**
     * Returns the ActivityEntity rows of one reading. A number of 0 or more also filters on
     * activity_number, while any negative number such as -1 returns every activity of the reading.
     * The query is built on the shared from field, so it replaces whatever query another loader
     * had left there.
     */
    public static List<ActivityEntity> getReadingActivityByNumber(int reading_id, int number) {
        SQLUtils.clearCache();
        from = new Select().from(ActivityEntity.class);
        from = from.where("reading_id=" + String.valueOf(reading_id));

        if (number > -1) {
            from = from.where("activity_number=" + String.valueOf(number));
        }
        return from.execute();
    }

    /*****************************************************************************/
    /*                           READINGS                                        */
    /*****************************************************************************/

    //region ------------------------- READINGS

    public static Lettura getLetturaById(int id) {
        // Lettura.load returns null when no row has this id, and in that case the extra data step
        // is skipped. addLetturaExtraData clears the entity's Rilevazioni, Fotos and mActivities
        // lists, so those lists must already exist on an entity loaded this way.
        Lettura lettura = Lettura.load(Lettura.class, id);
        if (lettura != null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    public static Lettura getLetturaByMatricola(String matricola) {
        // executeSingle keeps only the first matching row. If several readings share a matricola,
        // one of them is returned, and the query sets no order to decide which.
        Lettura lettura = new Select()
                .from(Lettura.class)
                .where("matricola = ?", matricola)
                .executeSingle();

        if (lettura != null)
            addLetturaExtraData(lettura);

        return lettura;
    }

    public static Lettura getLetturaByMatricolaNotLetAndNotSpe(String matricola) {
        // Same lookup as getLetturaByMatricola, except that rows whose stato is 'SPE' or 'LET' are
        // skipped. The matricola can therefore resolve to a different row, or to null, when only
        // such rows carry it.
        Lettura lettura = new Select()
                .from(Lettura.class)
                .where("matricola = ?", matricola)
                .and("stato != ?", "SPE")
                .and("stato != ?", "LET")
                .executeSingle();

        if (lettura != null)
            addLetturaExtraData(lettura);

        return lettura;
    }

    public static Lettura getLetturaByMatricolaRadio(String matricolaRadio) {
        // The second condition lets a search value that carries one extra leading zero still
        // match. A stored matricola_radio of "123" matches both "123" and "0123", because SQLite's
        // || builds '0' || '123' = "0123". A stored "0123" does not match a search for "123".
        Lettura lettura = new Select()
                .from(Lettura.class)
                .where("matricola_radio = ? OR '0' || matricola_radio = ?", matricolaRadio, matricolaRadio)
                .executeSingle();

        if (lettura != null)
            addLetturaExtraData(lettura);

        return lettura;
    }

    public static boolean hasLettureToUpload() {
        // True as soon as any reading has stato 'LET'. exists() lets the database stop at the
        // first match instead of counting every row.
        return new Select()
                .from(Lettura.class)
                .where("stato = ?", "LET")
                .exists();
    }

    public static List<Lettura> getSingolaLettura(boolean modeLinear) {
        // Delegates with filterRead true and filterEditTime false. Neither of those values reaches
        // createFromLetture, so the global filters still apply.
        return getSingolaLettura(true, false, modeLinear);
    }

    public static List<Lettura> getSingolaLettura(boolean filterRead, boolean filterEditTime,
                                                  boolean modeLinear) {

        // Flow: start a Select on the shared field, keep only 'LET' rows when filterEditTime is
        // set, add the global filters, order by the linear or the list rules, apply the page size
        // from Filters, execute, then fill the ente description and the child lists of each row.
        // createFromLetture is always called with false, false here, so the global filters are
        // applied and the 'SPE' rows are excluded in every case.
        SQLUtils.clearCache();

        Log.d("LOG_PERFORMANCE", " START " + System.currentTimeMillis());

        from = new Select().from(Lettura.class);

        if (filterEditTime) {
            from = from.where("stato = ?", "LET");
        }

        from = ReadingsDAO.createFromLetture(false, false, from);

        // The two ordering helpers share the same sortType table. The difference is the fallback:
        // the linear one orders by sequenza when Filters is null or sortType is negative.
        if (modeLinear) {
            ReadingsDAO.createOrderLinearReadings();
        } else {
            ReadingsDAO.CreateOrderLetture(false);
        }

        ReadingsDAO.createLimitLetture();

        Log.d("GEA_LOG_DEBUG", "Query per lettura " + from.toSql());

        List<Lettura> letture = from.execute();
        if (letture.size() > 0) {
            Log.d("GEA_LOG_DEBUG", "totale letture " + letture.size());
            // All Ente rows are loaded once and matched in memory, instead of running one query
            // per reading. The first Ente with the same ente_id wins, and a reading with no
            // matching Ente keeps whatever ente_descrizione it already had.
            List<Ente> ente = new Select().from(Ente.class).execute();

            for (Lettura lettura : letture) {
                Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente);
                // Fresh lists are assigned first because addLetturaExtraData calls clear() on
                // Rilevazioni and Fotos before refilling them, and would fail on a null list.
                lettura.Rilevazioni = new ArrayList<>();
                lettura.Fotos = new ArrayList<>();

                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }

                addLetturaExtraData(lettura);
            }
        }

        Log.d("LOG_FENLETEC", "END " + System.currentTimeMillis());

        Log.d("LOG_PERFORMANCE", " end " + System.currentTimeMillis());

        return letture;
    }

    /**
     * Pages readings for upload without applying the global filters. With old false it takes the
     * rows that are still to send, and with old true the rows whose stato is 'SPE'. onlyReadings
     * narrows the page to lettura_eseguita 'E'. Each returned row carries its ente description,
     * its rilevazioni as chosen by filterRead, and its photo, signature and activity data from
     * loadReadingSerializedData.
     */
    public static List<Lettura> getListReadingsToUpload(boolean filterRead, int limit,
                                                        int offset, boolean old,
                                                        boolean onlyReadings) {
        SQLUtils.clearCache();

        from = new Select()
                .from(Lettura.class);

        //region Lettura solo se ...

        if (!old) {
            // A row qualifies when its stato is 'LET', or when its stato is 'ASS' or 'CAR' and at
            // least one of data_primo_passaggio and esito_contatto holds a non-empty value. For
            // example, a 'CAR' row with esito_contatto set and data_primo_passaggio null is
            // included, while a 'CAR' row with both null or both '' is not.
            from = from.where("(stato = ? OR (stato IN ('ASS', 'CAR') AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))", "LET");
        } else {
            from = from.where("stato = ?", "SPE");
        }

        //endregion

        if (onlyReadings) {
            from = from.where("lettura_eseguita = ?", "E");
        }

        // limit and offset page the result. With limit 50 and offset 100, rows 101 to 150 are
        // returned. No orderBy is set, so the page boundaries follow SQLite's natural row order.
        from = from.limit(limit);
        from = from.offset(offset);

        List<Lettura> letture = from.execute();

        if (letture.size() > 0) {
            for (Lettura lettura : letture) {
                // Rilevazioni and Fotos are reset here because loadReadingSerializedData and the
                // loop below only append to them.
                lettura.Rilevazioni = new ArrayList<>();
                lettura.Fotos = new ArrayList<>();
            }

            List<Ente> ente = new Select().from(Ente.class).execute();

            for (Lettura lettura : letture) {
                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }
            }

            List<LetturaRilevazione> lettureRilevazioni;
            String queryWhere;

            // With filterRead true, every LetturaRilevazione in the table is loaded and handed to
            // the matching reading of this page; rows for readings outside the page are dropped.
            // With filterRead false, only the rows for AppContext.Filters.lettura_id are loaded,
            // so at most one reading of the page receives rilevazioni.
            if (filterRead) {
                lettureRilevazioni = new Select()
                        .from(LetturaRilevazione.class)
                        .execute();
            } else {
                queryWhere = "let_lettura_id=" + AppContext.Filters.lettura_id;

                lettureRilevazioni = new Select()
                        .from(LetturaRilevazione.class)
                        .where(queryWhere)
                        .execute();
            }

            // Nested match: each rilevazione goes to the first reading whose lettura_id equals its
            // let_lettura_id, and the inner loop breaks there. With R rilevazioni and L readings
            // this costs up to R × L comparisons.
            for (LetturaRilevazione letturaRilevazione : lettureRilevazioni) {
                for (Lettura lettura : letture) {
                    if (lettura.lettura_id == letturaRilevazione.let_lettura_id) {
                        lettura.Rilevazioni.add(letturaRilevazione);
                        break;
                    }
                }
            }

            for (Lettura lettura : letture) {
                // Reads each photo and signature file from storage and encodes it, which is the
                // slow and memory-heavy part of an upload page.
                loadReadingSerializedData(lettura);
            }

            // Requests a garbage collection once the page's Base64 strings have been built.
            System.gc();
        }

        return letture;
    }

    /**
     * Appends the reading's LetturaFoto rows to Fotos, copies each photo's Base64 text, file name
     * and CRC into the foto_N slot that matches indice_foto, copies the LetturaFirma data into the
     * firma fields, and replaces mActivities. Fotos is appended to and not cleared, so it must
     * exist and should be empty beforehand, or the photos appear twice. The encoded text and CRC
     * are null when the file is found in none of the searched places.
     */
    public static void loadReadingSerializedData(Lettura lettura) {
        List<LetturaFoto> readingPhotos = new Select()
                .from(LetturaFoto.class)
                .where("lettura_id=?",
                        lettura.lettura_id)
                .execute();

        for (LetturaFoto letturaFoto : readingPhotos) {
            lettura.Fotos.add(letturaFoto);
            String[] data = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity, letturaFoto.nome_file, letturaFoto.percorso_file);
            // Only indices 1 to 6 have slots. A photo with index 0 or 7 stays in Fotos but fills
            // no foto_N field, and two photos with the same index leave the later one in the slot.
            switch (letturaFoto.indice_foto) {
                //region Case foto

                case 1:
                    lettura.foto_1 = data[0];
                    lettura.foto_1_name = letturaFoto.nome_file;
                    lettura.foto_1_crc = data[1];
                    break;

                case 2:
                    lettura.foto_2 = data[0];
                    lettura.foto_2_name = letturaFoto.nome_file;
                    lettura.foto_2_crc = data[1];
                    break;

                case 3:
                    lettura.foto_3 = data[0];
                    lettura.foto_3_name = letturaFoto.nome_file;
                    lettura.foto_3_crc = data[1];
                    break;

                case 4:
                    lettura.foto_4 = data[0];
                    lettura.foto_4_name = letturaFoto.nome_file;
                    lettura.foto_4_crc = data[1];
                    break;

                case 5:
                    lettura.foto_5 = data[0];
                    lettura.foto_5_name = letturaFoto.nome_file;
                    lettura.foto_5_crc = data[1];
                    break;

                case 6:
                    lettura.foto_6 = data[0];
                    lettura.foto_6_name = letturaFoto.nome_file;
                    lettura.foto_6_crc = data[1];
                    break;

                //endregion
            }
        }

        // executeSingle keeps a single signature per reading. When none exists, the firma fields
        // keep their previous values.
        LetturaFirma letturaFirma = new Select()
                .from(LetturaFirma.class)
                .where("lettura_id=?",
                        lettura.lettura_id)
                .executeSingle();

        if (letturaFirma != null) {
            String[] data = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity, letturaFirma.nome_file, letturaFirma.percorso_file);
            lettura.firma = data[0];
            lettura.firma_name = letturaFirma.nome_file;
            lettura.firma_crc = data[1];
        }

        //region Activities
        List<ActivityEntity> readingActivities = new Select()
                .from(ActivityEntity.class)
                .where("reading_id=?",
                        lettura.lettura_id)
                .execute();

        // The list object is replaced, not refilled, so code holding the old mActivities list does
        // not see these rows.
        lettura.mActivities = readingActivities;
        //endregion
    }

    /**
     * Pages LetturaExtra rows with no WHERE clause or ordering, then loads their photos the same
     * way as loadReadingSerializedData. The photo rows are matched on lettura_id equal to
     * lettura_extra_id, so both kinds of record share the LetturaFoto table keyed by that column.
     */
    public static List<LetturaExtra> getListExtraReadingsToUpload(boolean filterRead, int limit, int offset) {
        SQLUtils.clearCache();

        from = new Select().from(LetturaExtra.class);

        from = from.limit(limit).offset(offset);

        List<LetturaExtra> letture = from.execute();

        if (letture.size() > 0) {
            for (LetturaExtra lettura : letture) {
                lettura.Fotos = new ArrayList<>();
            }

            for (LetturaExtra lettura : letture) {
                List<LetturaFoto> readingPhotos = new Select()
                        .from(LetturaFoto.class)
                        .where("lettura_id=?",
                                lettura.lettura_extra_id)
                        .execute();

                for (LetturaFoto letturaFoto : readingPhotos) {
                    lettura.Fotos.add(letturaFoto);
                    String[] data = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity, letturaFoto.nome_file, letturaFoto.percorso_file);
                    // LetturaExtra has slots only for indices 1 to 3. Higher indices stay in Fotos
                    // without filling a slot.
                    switch (letturaFoto.indice_foto) {
                        //region Case foto

                        case 1:
                            lettura.foto_1 = data[0];
                            lettura.foto_1_name = letturaFoto.nome_file;
                            lettura.foto_1_crc = data[1];
                            break;

                        case 2:
                            lettura.foto_2 = data[0];
                            lettura.foto_2_name = letturaFoto.nome_file;
                            lettura.foto_2_crc = data[1];
                            break;

                        case 3:
                            lettura.foto_3 = data[0];
                            lettura.foto_3_name = letturaFoto.nome_file;
                            lettura.foto_3_crc = data[1];
                            break;

                        //endregion
                    }
                }
            }

            System.gc();
        }

        return letture;
    }

    /**
     * Returns a two-element array: index 0 holds the Base64 text of the file and index 1 holds its
     * CRC from UtilityHelper.getCRCFromFile. The file is looked up in a fixed order:
     * StorageEngine.getFile in the photos dir, then the stored absolute filePath, then the
     * internal photos dir, then the external one, and the first existing file wins. When none
     * exists, both entries stay null. An IOException is printed and the array is returned as
     * filled so far.
     */
    public static String[] getBase64FromPhoto(Context ctx, String fileName, String filePath) {
        File file;
        String[] data = new String[2];

        try {
            file = AppContext.StorageEngine.getFile(ctx, AppConsts.STORAGE_PHOTOS_DIR, fileName);
            if (file.exists()) {
                // Base64.DEFAULT wraps the output with line breaks, so the receiving side must
                // accept wrapped Base64. The log line records only whether encoding produced
                // non-empty text.
                String base = Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT);
                Log.d("GEA_TOP_LOG_PHOTO", ctx.getString(R.string.log_photo_from_disk_generic) + (base != null && !base.isEmpty()));
                data[0] = base;
                data[1] = UtilityHelper.getCRCFromFile(file);
            } else {
                // Second attempt: the path stored on the photo row, used when the file is not in
                // the app's photos dir under its name.
                file = new File(filePath);
                if (file.exists()) {
                    String base = Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT);
                    Log.d("GEA_TOP_LOG_PHOTO", ctx.getString(R.string.log_photo_from_path) + (base != null && !base.isEmpty()) + filePath);
                    data[0] = base;
                    data[1] = UtilityHelper.getCRCFromFile(file);
                } else {
                    file = AppContext.StorageEngine.getInternalFile(ctx, AppConsts.STORAGE_PHOTOS_DIR, fileName);
                    if (file.exists()) {
                        String base = Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT);
                        data[0] = base;
                        data[1] = UtilityHelper.getCRCFromFile(file);
                        Log.d("GEA_TOP_LOG_PHOTO", ctx.getString(R.string.log_photo_from_disk_internal) + (base != null && !base.isEmpty()));
                    } else {
                        // Last attempt. If the external file is also missing, nothing is logged
                        // and the caller gets two nulls.
                        file = AppContext.StorageEngine.getExternalFile(ctx, AppConsts.STORAGE_PHOTOS_DIR, fileName);
                        if (file.exists()) {
                            String base = Base64.encodeToString(ReadingsDAO.fromFileToByteArray(file), Base64.DEFAULT);
                            Log.d("GEA_TOP_LOG_PHOTO", ctx.getString(R.string.log_photo_from_disk_external) + (base != null && !base.isEmpty()));
                            data[0] = base;
                            data[1] = UtilityHelper.getCRCFromFile(file);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks. A read error part way through is
     * printed and the bytes gathered so far are returned, and the stream is closed in finally
     * whether or not reading failed. A missing file returns a one-byte array holding zero, which
     * getBase64FromPhoto then encodes as "AA==".
     */
    public static byte[] fromFileToByteArray(File file) {
        InputStream inputStream;

        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // output needs no close call because ByteArrayOutputStream holds only memory.
            return output.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return new byte[1];
    }

    /**
     * Return a list of readings for linear navigation.
     */
    public static List<Lettura> getLinearListReading() {
        // Same pipeline as getSingolaLettura in linear mode, without the 'LET' restriction and
        // without resetting Rilevazioni and Fotos. addLetturaExtraData clears those lists, so the
        // Lettura entity must already hold non-null lists.
        SQLUtils.clearCache();

        from = new Select().from(Lettura.class);

        from = ReadingsDAO.createFromLetture(false, false, from);

        createOrderLinearReadings();

        // The page size comes from AppContext.Filters. An unset limitCount returns every filtered
        // row.
        ReadingsDAO.createLimitLetture();

        Log.d("GEA_LOG_DEBUG", "LINEAR NAVIGATION query lettura " + from.toSql());

        List<Lettura> letture = from.execute();
        if (letture.size() > 0) {
            Log.d("GEA_LOG_DEBUG", "*getListaLetture  letture utente " + letture.size());
            List<Ente> ente = new Select().from(Ente.class).execute();

            for (Lettura lettura : letture) {

                //region Enti
                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }
                //endregion

                addLetturaExtraData(lettura);
            }
        }

        return letture;
    }

    public static List<Lettura> getMapReadings() {
        // Readings with coordinates for the map: both columns non-null and neither equal to '-1',
        // then the global filters from createFromLetture. Results are sorted by latitude and then
        // longitude. Unlike the list loaders, no page limit is applied and no child data or ente
        // description is attached.
        return ReadingsDAO.createFromLetture(false, false, new Select()
                .from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'")).orderBy("latitudine, longitudine").execute();
    }

    public static int getCountMapReadings() {
        // Counts the same map readings minus those with stato 'LET'. The orderBy has no effect on
        // a count.
        return ReadingsDAO.createFromLetture(false, false, new Select()
                .from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'"))
                .where("stato != ?", "LET")
                .orderBy("latitudine, longitudine")
                .count();
    }

    public static int getCountMapReadingsDone() {
        // filterRead true skips every global filter and keeps only 'LET' rows, so this counts all
        // done readings that have coordinates, whatever the current filter selection.
        return ReadingsDAO.createFromLetture(true, false, new Select()
                .from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'"))
                .orderBy("latitudine, longitudine").count();
    }

    /**
     * Runs one RadioDato query per map reading through isReadingAlarmed, so N map readings cost N
     * + 1 queries.
     */
    public static int getCountMapReadingsWithAlarm() {
        int count = 0;
        for (Lettura lettura : getMapReadings()) {
            if (isReadingAlarmed(lettura))
                count++;
        }
        return count;
    }

    /**
     * Returns the readings whose matricola_contatore_padre equals the given matricola, with ente
     * description and child data. The ordering is set before the where clause; ActiveAndroid
     * assembles the SQL from its parts at execute time, so ORDER BY still lands after WHERE.
     * createFromLetture is not called, so the global filters do not apply and 'SPE' rows are
     * included.
     */
    public static List<Lettura> getDefalchi(String matricola) {
        from = new Select().from(Lettura.class);

        createOrderLinearReadings();

        from = from.where("matricola_contatore_padre = ?", matricola);

        List<Lettura> letture = from.execute();
        if (letture.size() > 0) {
            Log.d("GEA_LOG_DEBUG", "*getDefalchi  letture utente " + letture.size());
            List<Ente> ente = new Select().from(Ente.class).execute();

            for (Lettura lettura : letture) {
                //region Enti
                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }
                //endregion
                addLetturaExtraData(lettura);
            }
        }
        return letture;
    }

    /**
     * In case of visualization of the counterpart, the reference counter is referred to the counter family
     *
     * @param navigationType Navigation type: only in counter mode the Counterpart is loaded
     * @param reading        Reading reference
     * @return Target position
     */
    public static int indexForReading(int navigationType, Lettura reading) {
        // Only lettura_id is selected, since just the position is needed. No page limit is
        // applied, so the index counts across the whole filtered set and not within the current
        // page.
        SQLUtils.clearCache();

        from = new Select("lettura_id").from(Lettura.class);

        from = ReadingsDAO.createFromLetture(false, false, from);

        switch (navigationType) {
            case AppConsts.NavigationType.NAVIGATION_LINEAR: // linear navigation
                ReadingsDAO.createOrderLinearReadings();
                break;

            case AppConsts.NavigationType.NAVIGATION_DEFALCHI: // counterpart navigation
                // In counterpart navigation the list is narrowed to the reading's own counter
                // family, so the index is its position among its siblings.
                from = from.where("matricola_contatore_padre = ?", reading.matricola_contatore_padre);
                CreateOrderLetture(false);
                break;

            default:
                CreateOrderLetture(false);
        }

        List resultList = from.execute();

        // List.indexOf relies on equals between the loaded rows and the reading passed in, and
        // gives -1 when the reading is not among the results.
        return resultList.indexOf(reading);
    }

    public static List<Lettura> getListaLetture() {
        // Default list: global filters applied, ordered by sortType, paged by Filters.
        return getListaLetture(false, false);
    }

    /**
     * With filterRead true, createFromLetture ignores the global filters and keeps 'LET' rows
     * only, narrowed to the last ten minutes when filterEditTime is also set.
     * CreateOrderLetture(true) then orders by ente_id, lavorazione_id, sequenza. With filterRead
     * false, the full filter set and the sortType order apply.
     */
    public static List<Lettura> getListaLetture(boolean filterRead, boolean filterEditTime) {
        SQLUtils.clearCache();

        from = new Select().from(Lettura.class);

        from = ReadingsDAO.createFromLetture(filterRead, filterEditTime, from);

        CreateOrderLetture(filterRead);

        createLimitLetture();

        Log.d("GEA_LOG_DEBUG", "getListaLetture query lettura LISTA fragment " + from.toSql());

        List<Lettura> letture = from.execute();

        if (letture.size() > 0) {
            Log.d("GEA_LOG_DEBUG", "*getListaLetture  letture utente " + letture.size());
            List<Ente> ente = new Select().from(Ente.class).execute();
            for (Lettura lettura : letture) {
                Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente + "lettura matricola " + lettura.matricola + "* lettura stato " + lettura.stato);

                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }

                addLetturaExtraData(lettura);
            }
        }

        return letture;
    }

    public static String serializeFullReadingContent(Lettura reading) {
        // Loads photos, signature and activities into the reading before Gson turns the whole
        // entity into JSON. Fotos is appended to, so a reading whose Fotos already holds photos
        // gets them listed twice.
        ReadingsDAO.loadReadingSerializedData(reading);

        return RestClient.GSON.toJson(reading);
    }

    /**
     * Refreshes the child data of one reading from the database. Rilevazioni and Fotos are cleared
     * and refilled in place, so other holders of those list objects see the new rows. mActivities
     * is cleared and then replaced by a new list, so an old reference ends up empty. All three
     * lists must be non-null on entry.
     */
    public static void addLetturaExtraData(Lettura lettura) {
        // This builder is never executed; it exists only so the log line below can print its SQL.
        From queryRilevazioni = new Select()
                .from(LetturaRilevazione.class)
                .where("let_lettura_id=?", lettura.lettura_id);

        List<LetturaRilevazione> lettureRilevazioni = new Select()
                .from(LetturaRilevazione.class)
                .where("let_lettura_id=?",
                        lettura.lettura_id)
                .execute();

        Log.d("LOG_DB_QUERY", "query rilevazioni= " + queryRilevazioni.toSql() + " lettura id=" + lettura.lettura_id);
        lettura.Rilevazioni.clear();
        lettura.Rilevazioni.addAll(lettureRilevazioni);

        List<LetturaFoto> photos = new Select()
                .from(LetturaFoto.class)
                .where("lettura_id=?",
                        lettura.lettura_id)
                .execute();

        lettura.Fotos.clear();
        lettura.Fotos.addAll(photos);

        //region Activities
        lettura.mActivities.clear();
        lettura.mActivities = new Select()
                .from(ActivityEntity.class)
                .where("reading_id=?",
                        lettura.lettura_id)
                .execute();
        //endregion
    }

    /**
     * Quick search from AppContext.Filters.searchParams, capped at 20 rows and excluding 'SPE'
     * rows. It does not call createFromLetture, so list filters such as ente or carico do not
     * narrow the search.
     */
    public static List<Lettura> getSearchListReading() {
        SQLUtils.clearCache();

        ReadingsDAO.from = new Select().from(Lettura.class);

        ReadingsDAO.createFromSearchReading();

        ReadingsDAO.createFromSearchOrderReading();

        // The result is not reassigned; the limit still takes effect because ActiveAndroid's
        // builder methods update and return the same From object.
        ReadingsDAO.from.limit(20);

        Log.d("GEA_LOG_DEBUG", "query lettura SEARCH fragment " + ReadingsDAO.from.toSql());

        // The 'SPE' condition is added after the log call, so the logged SQL lacks it.
        ReadingsDAO.from = ReadingsDAO.from.where("stato != ?", "SPE");

        List<Lettura> letture = ReadingsDAO.from.execute();

        if (letture.size() > 0) {
            Log.d("GEA_LOG_DEBUG", "* letture utente " + letture.size());
            List<Ente> ente = new Select().from(Ente.class).execute();
            for (Lettura lettura : letture) {
                Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente);
                Log.d("GEA_LOG_DEBUG", "* lettura matricola " + lettura.matricola);
                Log.d("GEA_LOG_DEBUG", "* lettura stato " + lettura.stato);
                //region Enti
                for (Ente item : ente) {
                    if (lettura.ente_id == item.ente_id) {
                        lettura.ente_descrizione = item.ente_descrizione;
                        break;
                    }
                }
                //endregion
                addLetturaExtraData(lettura);

            }

        }

        return letture;
    }

    public static Lettura getActiveLetturaByMatricola(String matricola) {
        // Unlike getLetturaByMatricola, only rows with stato 'ASS', 'CAR' or 'LET' can match, so
        // rows with any other stato are skipped.
        Lettura lettura = new Select()
                .from(Lettura.class)
                .where("matricola = ?", matricola)
                .and("stato IN ('ASS', 'CAR', 'LET')")
                .executeSingle();

        if (lettura != null)
            addLetturaExtraData(lettura);

        return lettura;
    }

    /**
     * Resolves a reading from a supply point through a chain: PuntoErogazione, then its
     * PuntoPresa, then the ConfigurazioneCensimentoPrese for that presa's ente and fornitura. The
     * configuration names the Lettura column to join on. For example, if campo_collegamento is
     * "matricola", the query becomes "matricola = ?" bound to the point's campo_collegato value. A
     * missing supply point or configuration returns null.
     */
    public static Lettura getLetturaByPuntoErogazione(String puntoErogazioneId) {
        PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneById(puntoErogazioneId);

        if (puntoErogazione == null)
            return null;

        PuntoPresa puntoPresa = PreseDAO.getPuntoPresaById(puntoErogazione.punto_presa_id);

        ConfigurazioneCensimentoPrese configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(puntoPresa.ente_id, puntoPresa.fornitura);

        if (configurazione == null)
            return null;

        // campo_collegamento is placed into the SQL as a column name, so it must name an existing
        // Lettura column or the query fails.
        Lettura lettura = new Select()
                .from(Lettura.class)
                .where(configurazione.campo_collegamento + " = ?", puntoErogazione.campo_collegato)
                .and("stato IN ('ASS', 'CAR', 'LET')")
                .executeSingle();

        if (lettura != null)
            addLetturaExtraData(lettura);

        return lettura;
    }

    //endregion

    /*****************************************************************************/
    /*                            FILTERS                                        */
    /*****************************************************************************/

    //region ------------------------- FILTERS

    public static List<ItemListRaggruppamenti> getIndirizzi(ReadingFilters filters) {
        // Builds the indirizzi aggregate with CreateQueryLists and binds its placeholders. The
        // localita value is added before the comune value because the SQL puts the localita
        // condition first; the two lists must stay in the same order. Values are uppercased to
        // match the UPPER() comparisons in the SQL. Each cursor row becomes one
        // ItemListRaggruppamenti with totals, read and impossible counts, the three acc counts and
        // the two order columns.
        Log.d("LOG_DB_QUERY", "getIndirizzi = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();
        String ente, comune, indirizzo;
        int totali, letture, impossibili, acc, non_acc, p_acc,
                ordine_vie, ordine_utenti;
        Cursor c;
        String queryAddress = CreateQueryLists(filters, "indirizzi");
        ArrayList<String> mWhereArgs = new ArrayList<>();

        if (filters.localita != null && filters.localita.length() > 0) {
            mWhereArgs.add(filters.localita.toUpperCase());
            Log.d("LOG_DB_QUERY", "INDIRIZZI localita = " + filters.localita);
        }

        if (filters.comune != null && filters.comune.length() > 0) {
            mWhereArgs.add(filters.comune.toUpperCase());
            Log.d("LOG_DB_QUERY", "INDIRIZZI comune = " + filters.comune);
        }
        Log.d("LOG_DB_QUERY", "getIndirizzi QUERY " + queryAddress);
        c = ActiveAndroid.getDatabase().rawQuery(queryAddress,
                mWhereArgs.size() > 0 ? mWhereArgs.toArray(new String[]{}) : null);
        if (c != null) {
            if (c.getCount() > 0) {
                // Standard cursor walk: move to the first row, then read getCount rows, stepping
                // with moveToNext after each one.
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int pos = c.getColumnIndex("ente_descrizione");
                    Log.d("LOG_DB_QUERY", c.getColumnName(pos));
                    ente = c.getString(pos);
                    comune = c.getString(c.getColumnIndex("comune"));
                    indirizzo = c.getString(c.getColumnIndex("indirizzo"));
                    totali = c.getInt(c.getColumnIndex("totali"));
                    letture = c.getInt(c.getColumnIndex("letture"));
                    impossibili = c.getInt(c.getColumnIndex("impossibili"));
                    acc = c.getInt(c.getColumnIndex("letture_acc_a"));
                    non_acc = c.getInt(c.getColumnIndex("letture_acc_n"));
                    p_acc = c.getInt(c.getColumnIndex("letture_acc_p"));
                    // ordine_vie and ordine_utenti always exist in the result, because
                    // CreateQueryLists selects literal zeros for them when the sort type does not
                    // use them.
                    ordine_vie = c.getInt(c.getColumnIndex("ordine_vie"));
                    ordine_utenti = c.getInt(c.getColumnIndex("ordine_utenti"));
                    items.add(new ItemListRaggruppamenti(ente, comune, indirizzo, totali, letture, impossibili, ordine_vie, ordine_utenti, acc, non_acc, p_acc));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }

    /**
     * Same as getIndirizzi for civici within a street. The binding order is localita, comune, then
     * indirizzo, matching the order of the conditions that CreateQueryLists writes for "civici".
     */
    public static List<ItemListRaggruppamenti> getCivici(ReadingFilters filters) {
        Log.d("LOG_DB_QUERY", "getCivici = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();
        String comune, indirizzo, civico;
        int totali, letture, impossibili, acc, non_acc, p_acc,
                ordine_vie, ordine_utenti;
        Cursor c;
        String queryAddress = CreateQueryLists(filters, "civici");
        ArrayList<String> mWhereArgs = new ArrayList<>();

        if (filters.localita != null && filters.localita.length() > 0) {
            mWhereArgs.add(filters.localita.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI localita = " + filters.localita);
        }

        if (filters.comune != null && filters.comune.length() > 0) {
            mWhereArgs.add(filters.comune.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI comune = " + filters.comune);
        }

        if (filters.indirizzo != null && filters.indirizzo.length() > 0) {
            mWhereArgs.add(filters.indirizzo.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI indirizzo = " + filters.indirizzo);
        }

        Log.d("LOG_DB_QUERY", "getCivici QUERY " + queryAddress);
        c = ActiveAndroid.getDatabase().rawQuery(queryAddress,
                mWhereArgs.size() > 0 ? mWhereArgs.toArray(new String[]{}) : null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int pos = c.getColumnIndex("ente_descrizione");
                    Log.d("LOG_DB_QUERY", c.getColumnName(pos));
                    comune = c.getString(c.getColumnIndex("comune"));
                    indirizzo = c.getString(c.getColumnIndex("indirizzo"));
                    civico = c.getString(c.getColumnIndex("civico"));
                    totali = c.getInt(c.getColumnIndex("totali"));
                    letture = c.getInt(c.getColumnIndex("letture"));
                    impossibili = c.getInt(c.getColumnIndex("impossibili"));
                    acc = c.getInt(c.getColumnIndex("letture_acc_a"));
                    non_acc = c.getInt(c.getColumnIndex("letture_acc_n"));
                    p_acc = c.getInt(c.getColumnIndex("letture_acc_p"));
                    ordine_vie = c.getInt(c.getColumnIndex("ordine_vie"));
                    ordine_utenti = c.getInt(c.getColumnIndex("ordine_utenti"));
                    // The civico fills the third constructor argument that holds the indirizzo in
                    // getIndirizzi; ente_descrizione is not passed here.
                    items.add(new ItemListRaggruppamenti(comune, indirizzo, civico, totali, letture, impossibili, ordine_vie, ordine_utenti, acc, non_acc, p_acc));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }

    /**
     * Uses CreateSingleQueryList, whose SQL has no placeholders, so no bind arguments are passed.
     * Each row's comune and localita are trimmed and uppercased. When comune is empty, the
     * localita and its count take its place: a row with comune null, localita " alfa " and
     * totali_localita 12 becomes comune "ALFA" with total 12.
     */
    public static List<ItemListRaggruppamenti> getComuni(ReadingFilters filters) {
        Log.d("LOG_DB_QUERY", "getComuni = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();
        ItemListRaggruppamenti mItem;
        String ente, buff_comune, buff_localita;
        int totali_comune, totali_localita, letture, impossibili;
        Cursor c;
        String queryComuni = CreateSingleQueryList(filters, "comuni");

        c = ActiveAndroid.getDatabase().rawQuery(queryComuni, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (String col : c.getColumnNames())
                    Log.d("LOG_DB_QUERY", "COMUNI " + col);
                for (int i = 0; i < c.getCount(); i++) {
                    ente = c.getString(c.getColumnIndex("ente_descrizione"));
                    buff_localita = c.getString(c.getColumnIndex("localita"));
                    if (!TextUtils.isEmpty(buff_localita))
                        buff_localita = buff_localita.trim().toUpperCase();
                    buff_comune = c.getString(c.getColumnIndex("comune"));
                    if (!TextUtils.isEmpty(buff_comune))
                        buff_comune = buff_comune.trim().toUpperCase();
                    totali_localita = c.getInt(c.getColumnIndex("totali_localita"));
                    totali_comune = c.getInt(c.getColumnIndex("totali_comune"));
                    if (buff_comune == null || buff_comune.length() == 0) {
                        buff_comune = buff_localita;
                        totali_comune = totali_localita;
                    }
                    letture = c.getInt(c.getColumnIndex("letture"));
                    impossibili = c.getInt(c.getColumnIndex("impossibili"));

                    // The empty first argument and the trailing zero order values are fixed here.
                    // The comune set afterwards may differ from buff_localita passed to the
                    // constructor.
                    mItem = new ItemListRaggruppamenti("", ente, buff_localita, totali_comune, letture, impossibili, 0, 0);
                    mItem.comune = buff_comune;
                    items.add(mItem);

                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }

    /**
     * Lists every ente with its totals. CreateQueryLists may write into filters.enteId as a side
     * effect, after resolving filters.ente from its description. A final "Tutti gli enti" entry
     * with id "0" and zero counts is appended, but only when at least one ente was found.
     */
    public static List<ItemListRaggruppamenti> getEnti(ReadingFilters filters) {
        Log.d("LOG_DB_QUERY", "getEnti = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();
        String ente, enteId;
        int totali, letture, impossibili;
        Cursor c;
        String queryEnte = CreateQueryLists(filters, "enti");

        c = ActiveAndroid.getDatabase().rawQuery(queryEnte, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    enteId = c.getString(c.getColumnIndex("ente_id"));
                    ente = c.getString(c.getColumnIndex("ente_descrizione"));
                    totali = c.getInt(c.getColumnIndex("totali"));
                    letture = c.getInt(c.getColumnIndex("letture"));
                    impossibili = c.getInt(c.getColumnIndex("impossibili"));
                    items.add(new ItemListRaggruppamenti("", enteId, ente, totali, letture, impossibili, 0, 0));
                    c.moveToNext();
                }
            }
            c.close();
        }
        if (items.size() > 0)
            items.add(new ItemListRaggruppamenti("", "0", "Tutti gli enti", 0, 0, 0, 0, 0));
        return items;
    }

    /**
     * Return a list of routes (zones)
     */
    public static List<ItemListRaggruppamenti> getRoutes(ReadingFilters filters) {
        Log.d("LOG_DB_QUERY", "getRoutes = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();

        String route, ente;
        int total, readings, no_readings;
        Cursor c;
        String queryString = CreateQueryLists(filters, "zona");

        c = ActiveAndroid.getDatabase().rawQuery(queryString, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    route = c.getString(c.getColumnIndex("zona"));
                    ente = c.getString(c.getColumnIndex("ente_descrizione"));
                    total = c.getInt(c.getColumnIndex("totale_zona"));
                    readings = c.getInt(c.getColumnIndex("letture"));
                    no_readings = c.getInt(c.getColumnIndex("impossibili"));
                    items.add(new ItemListRaggruppamenti(ente, route, route, total, readings, no_readings, 0, 0));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }


    /**
     * Return a list of work
     */
    public static List<ItemListRaggruppamenti> getLavorazioni(ReadingFilters filters) {
        Log.d("LOG_DB_QUERY", "getLavorazioni = " + filters.toString());
        SQLUtils.clearCache();

        List<ItemListRaggruppamenti> items = new ArrayList<>();

        Cursor c;

        String queryLavorazione = "SELECT lav.lavorazione_progressivo" +
                " , lav.lavorazione_nome" +
                " , SUM(CASE WHEN le.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture" +
                " , SUM(CASE WHEN le.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili " +
                " , count(*) AS totale" +
                " FROM Letture AS le " +
                "     LEFT JOIN lavorazione AS lav ON le.lavorazione_id=lav.lavorazione_id AND le.ente_id=lav.lavorazione_ente" +
                "  WHERE le.stato!='SPE'";
        // The filters passed in take precedence; the global AppContext.Filters carico applies only
        // when the passed filters have none. The id is concatenated into the SQL, not bound.
        if (filters.caricoTerminale != null) {
            queryLavorazione = queryLavorazione +
                    " and le.carico=" + filters.caricoTerminale.id + " ";
        } else if (AppContext.Filters.caricoTerminale != null) {
            queryLavorazione = queryLavorazione +
                    " and le.carico=" + AppContext.Filters.caricoTerminale.id + " ";
        }
        queryLavorazione = queryLavorazione + "       GROUP BY progressivo;";
        Log.d("LALLA", queryLavorazione);

        c = ActiveAndroid.getDatabase().rawQuery(queryLavorazione, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    String lavorazione = c.getString(c.getColumnIndex("lavorazione_nome"));
                    String lav_progressivo = c.getString(c.getColumnIndex("lavorazione_progressivo"));
                    int totali = c.getInt(c.getColumnIndex("totale"));
                    int letture = c.getInt(c.getColumnIndex("letture"));
                    int impossibili = c.getInt(c.getColumnIndex("impossibili"));

                    // The "Lav. " prefix is prepended to the name for display, and filters.ente
                    // fills the group field of every item.
                    items.add(new ItemListRaggruppamenti(filters.ente, lav_progressivo, "Lav. " + lavorazione, totali, letture, impossibili, 0, 0));
                    c.moveToNext();
                }
            }
            c.close();
        }

        if (items.size() > 0) {
            // The trailing "all" entry has id "0". Its label comes from the string resource when a
            // main activity is available and from the built-in text otherwise.
            ItemListRaggruppamenti all = new ItemListRaggruppamenti("", "0", (AppContext.mainActivity != null) ? AppContext.mainActivity.getString(R.string.all_lav) : "Tutte le lavorazioni", 0, 0, 0, 0, 0);

            items.add(all);
        }
        Log.d("LALLA", "" + items.size());
        return items;
    }


    /**
     * Counts 'CAR' readings of one progressivo whose data_fine equals today's date as yyyy-MM-dd
     * in the device time zone. data_fine must be stored as text in that format to match.
     */
    public static int getNumberOfLettureExpiringTodayByLavorazione(int progressivo) {
        return new Select()
                .from(Lettura.class)
                .where("progressivo = ?", progressivo)
                .and("data_fine = ?", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .and("stato = 'CAR'")
                .count();
    }


    /**
     * Builds grouped aggregate SQL for the list type named by tipoLista: "indirizzi", "civici",
     * "comuni", "zona" or "enti". localita, comune and indirizzo go in as ? placeholders that the
     * caller binds in that order, while numeric filters are concatenated in. progressivo and
     * carico fall back to AppContext.Filters when the passed filters lack them; the "enti" branch
     * has no progressivo fallback. An unknown tipoLista returns an empty string.
     */
    static String CreateQueryLists(ReadingFilters filters, String tipoLista) {
        Log.d("LOG_DB_QUERY", "CreateQueryLists " + tipoLista + " = " + filters.toString());
        String queryCount = "";
        switch (tipoLista) {
            case "indirizzi": {
                queryCount = "Select ";
                // Sort types 2, 3 and 4 select the real order columns and group by them. Every
                // other value selects literal zeros under the same aliases, so the result always
                // has the same column names.
                switch (filters.sortType) {
                    case 2:
                        queryCount += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        queryCount += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                }
                queryCount += "e.ente_descrizione, ";
                // The displayed comune prefers localita. For example, localita null with comune
                // "alfa" gives "ALFA", while localita "beta" with comune "alfa" gives "BETA".
                queryCount += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                queryCount += "l.indirizzo, ";
                queryCount += "count(l.indirizzo) as totali, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";
                queryCount += "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
                queryCount += "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
                queryCount += "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";
                queryCount += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += " and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                // The localita filter uses the same preference as the selected column, so a chosen
                // group matches its own rows.
                if (filters.localita != null && filters.localita.length() > 0 && !filters.localita.isEmpty())
                    queryCount += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
                // The comune filter has the opposite preference: it takes comune unless it is null
                // or '', and only then localita. It adds a second bound value after localita's.
                if (filters.comune != null && filters.comune.length() > 0 && !filters.comune.isEmpty())
                    queryCount += "and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";
                // A progressivo from the passed filters wins over the global one; zero or less in
                // both means no progressivo condition.
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                // GROUP BY and ORDER BY use the same column lists for each sort type, so each
                // group appears once and in sort order.
                switch (filters.sortType) {
                    case 2:
                        queryCount += "group by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        queryCount += "group by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        queryCount += "group by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        queryCount += "group by l.indirizzo ";
                }
                switch (filters.sortType) {
                    case 2:
                        queryCount += "order by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        queryCount += "order by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        queryCount += "order by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        queryCount += "order by l.indirizzo ";
                }
            }
            break;
            case "civici": {
                queryCount = "Select ";
                switch (filters.sortType) {
                    case 2:
                        queryCount += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        queryCount += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                }
                queryCount += "e.ente_descrizione, ";
                queryCount += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                queryCount += "l.indirizzo, ";
                queryCount += "l.civico, ";
                queryCount += "count(l.civico) as totali, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";
                queryCount += "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
                queryCount += "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
                queryCount += "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";
                queryCount += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                // Conditions come in the order localita, comune, indirizzo, which getCivici
                // follows when it adds bind values.
                if (filters.localita != null && !filters.localita.isEmpty())
                    queryCount += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
                if (filters.comune != null && !filters.comune.isEmpty())
                    queryCount += "and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";
                if (filters.indirizzo != null && filters.indirizzo.length() > 0)
                    queryCount += "and UPPER(l.indirizzo)  =? ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";

                switch (filters.sortType) {
                    case 2:
                        queryCount += "group by l.ordine_vie, l.civico ";
                        break;
                    case 3:
                        queryCount += "group by l.ordine_utenti, l.civico ";
                        break;
                    case 4:
                        queryCount += "group by l.zona, l.libro, l.pagina, l.civico ";
                        break;
                    default:
                        queryCount += "group by l.civico ";
                }
                switch (filters.sortType) {
                    case 2:
                        queryCount += "order by l.ordine_vie, l.civico ";
                        break;
                    case 3:
                        queryCount += "order by l.ordine_utenti, l.civico ";
                        break;
                    case 4:
                        queryCount += "order by l.zona, l.libro, l.pagina, l.civico ";
                        break;
                    default:
                        queryCount += "order by l.civico ";
                }
            }
            break;
            case "comuni": {
                queryCount = "Select ";
                queryCount += "e.ente_descrizione, l.comune, l.localita, ";
                // count() skips NULLs, so totali_localita and totali_comune differ when some rows
                // lack one of the two columns. getComuni picks between them.
                queryCount += "count(l.localita) as totali_localita, ";
                queryCount += "count(l.comune) as totali_comune, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                // Groups on the raw values, so "Alfa" and "ALFA" form separate rows here;
                // CreateSingleQueryList groups on UPPER() instead.
                queryCount += "group by l.comune, l.localita ";
                queryCount += "order by l.comune, l.localita ";
            }
            break;

            case "zona": {
                queryCount = "Select ";
                queryCount += "e.ente_descrizione, l.zona, ";
                queryCount += "count(l.zona) as totale_zona, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                queryCount += "group by l.zona ";
                queryCount += "order by l.zona ";
            }
            break;

            case "enti": {

                // Resolves the ente description in filters.ente to its id and writes it into
                // filters.enteId, changing the caller's object. The loop has no break, so when two
                // entries share a description the last one wins. If no entry matches, enteId keeps
                // its previous value.
                List<ListboxItemWrapper> entities = FiltersDAO.getEnte();

                if (filters.ente != null && filters.ente.length() > 0) {
                    for (ListboxItemWrapper e : entities) {
                        if (e.getDescription().equals(filters.ente))
                            filters.enteId = Integer.parseInt(e.getId());
                    }
                }

                queryCount = "Select ";
                queryCount += "e.ente_id, ";
                queryCount += "e.ente_descrizione, ";
                queryCount += "count(l.comune) as totali, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id ";
                queryCount += " where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                // The ente condition depends on filters.ente being set, not on enteId being
                // positive as in the other branches. An unmatched description can therefore
                // produce "ente_id=0".
                if (filters.ente != null && filters.ente.length() > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                queryCount += "group by e.ente_id ";
                queryCount += "order by e.ente_descrizione ";
            }
            break;
        }
        String queryLimit = "";
        queryCount += queryLimit;
        Log.d("LOG_DB_QUERY", "QUERY DB FOR " + tipoLista + " = " + queryCount);
        DatabaseUtils.sqlEscapeString(queryCount);
        return queryCount;
    }

    /**
     * Variant of CreateQueryLists with no placeholders, used where the caller passes no bind
     * arguments. The localita value is inlined as a quoted literal with each single quote doubled,
     * so SANT'X becomes 'SANT''X'. Supported types are "indirizzi", "comuni" and "enti"; any other
     * value returns an empty string.
     */
    static String CreateSingleQueryList(ReadingFilters filters, String tipoLista) {

        String queryCount = "";
        switch (tipoLista) {

            case "indirizzi": {
                queryCount = "SELECT ";
                switch (filters.sortType) {
                    case 2:
                        queryCount += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        queryCount += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        queryCount += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                }
                queryCount += "e.ente_descrizione, ";
                queryCount += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                queryCount += "l.indirizzo, ";
                queryCount += "count(l.indirizzo) as totali, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                if (filters.localita != null && filters.localita.length() > 0)
                    queryCount += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = '" + filters.localita.toUpperCase().replace("'", "''") + "' ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                switch (filters.sortType) {
                    case 2:
                        queryCount += "group by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        queryCount += "group by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        queryCount += "group by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        queryCount += "group by l.indirizzo ";
                }
                switch (filters.sortType) {
                    case 2:
                        queryCount += "order by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        queryCount += "order by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        queryCount += "order by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        queryCount += "order by l.indirizzo ";
                }
            }
            break;

            case "comuni": {
                queryCount = "SELECT ";
                queryCount += "e.ente_descrizione, l.comune, l.localita, ";
                queryCount += "count(l.localita) as totali_localita, ";
                queryCount += "count(l.comune) as totali_comune, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
                queryCount += "and l.stato!='SPE' ";
                if (filters.enteId > 0)
                    queryCount += "and e.ente_id=" + filters.enteId + " ";
                if (filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + filters.progressivo + " ";
                else if (AppContext.Filters.progressivo > 0)
                    queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
                if (filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + filters.caricoTerminale.id + " ";
                else if (AppContext.Filters.caricoTerminale != null)
                    queryCount += "and l.carico=" + AppContext.Filters.caricoTerminale.id + " ";
                // Grouping on UPPER() merges spellings that differ only in case into one row,
                // which getComuni then trims and uppercases.
                queryCount += "group by UPPER(l.comune), UPPER(l.localita) ";
                queryCount += "order by UPPER(l.comune), UPPER(l.localita) ";
            }
            break;

            case "enti": {
                queryCount = "SELECT ";
                queryCount += "e.ente_id, ";
                queryCount += "e.ente_descrizione, ";
                queryCount += "count(l.comune) as totali, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                queryCount += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                // This "enti" branch has no WHERE clause, so it counts every reading, including
                // 'SPE' rows, under each ente.
                queryCount += "from letture l inner join ente e on l.ente_id=e.ente_id ";
                queryCount += "group by e.ente_id ";
                queryCount += "order by e.ente_descrizione ";
            }
            break;
        }

        Log.d("LOG_DB_QUERY", "QUERY DB FOR " + tipoLista + " = " + queryCount);
        return queryCount;
    }

    /**
     * Pages the shared query from the global filters. It applies only when limitCount is positive
     * and limitOffset is 0 or more; otherwise every row is returned. For example, limitCount 30
     * with limitOffset 60 returns rows 61 to 90.
     */
    static void createLimitLetture() {

        if (AppContext.Filters != null &&
                AppContext.Filters.limitCount > 0 &&
                AppContext.Filters.limitOffset >= 0) {
            from = from.limit(AppContext.Filters.limitCount);
            from = from.offset(AppContext.Filters.limitOffset);
        }
    }

    /**
     * Sets the ORDER BY on the shared query. filterRead true always orders by ente_id,
     * lavorazione_id, sequenza. Otherwise sortType 0 to 9 picks a fixed column list and any other
     * value adds no ordering. AppContext.Filters is read without a null check, so it must be set.
     */
    static void CreateOrderLetture(boolean filterRead) {

        if (filterRead)
            from = from.orderBy("ente_id,lavorazione_id,sequenza");
        else {
            if (AppContext.Filters.sortType == 0)
                from = from.orderBy("sequenza");
            else if (AppContext.Filters.sortType == 1)
                from = from.orderBy("comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
            else if (AppContext.Filters.sortType == 2)
                from = from.orderBy("ordine_vie asc, ordine_civici asc");
            else if (AppContext.Filters.sortType == 3)
                from = from.orderBy("ordine_utenti");
            else if (AppContext.Filters.sortType == 4)
                from = from.orderBy("zona,libro,pagina");
            else if (AppContext.Filters.sortType == 5)
                from = from.orderBy("progressivo ,ordine_utenti asc");
            else if (AppContext.Filters.sortType == 6)
                from = from.orderBy("data_ora_appuntamento");
            else if (AppContext.Filters.sortType == 7)
                from = from.orderBy("zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
            else if (AppContext.Filters.sortType == 8)
                from = from.orderBy("zona, libro, pagina, progressivo_istruzione");
            else if (AppContext.Filters.sortType == 9)
                from = from.orderBy("progressivo, carico, zona, libro, pagina, progressivo_istruzione");
        }

    }

    //endregion

    /*****************************************************************************/
    /*                              SEARCHER                                     */
    /*****************************************************************************/

    //region ------------------------- SEARCHER

    static void createFromSearchReading() {

        // Adds a LIKE condition for each non-empty search field. Values are wrapped in % for a
        // contains match, and SQLite's LIKE ignores ASCII case. A % or _ typed by the user acts as
        // a wildcard.
        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.nominativo)) {
            from = from.where("utente LIKE ?", "%" + AppContext.Filters.searchParams.nominativo + "%");
        }

        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.codiceUtente)) {
            from = from.where("codice_utente LIKE ?", "%" + AppContext.Filters.searchParams.codiceUtente + "%");
        }

        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.pdr)) {
            from = from.where("pdr LIKE ?", "%" + AppContext.Filters.searchParams.pdr + "%");
        }

        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.matricola)) {
            // matricolaSearchMode 0 matches anywhere in the matricola, and 1 matches only at the
            // end: "123" finds "00123" but not "12345". Any other mode adds no matricola condition
            // at all.
            switch (AppContext.UserSettings.matricolaSearchMode) {
                case 0: // contains
                    from = from.where("matricola LIKE ?", "%" + AppContext.Filters.searchParams.matricola + "%");
                    break;
                case 1: // ends with
                    from = from.where("matricola LIKE ?", "%" + AppContext.Filters.searchParams.matricola);

            }
        }

        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.progressiveOrder)) {
            from = from.where("ordine_utenti LIKE ?", "%" + AppContext.Filters.searchParams.progressiveOrder + "%");
        }
    }

    static void createFromSearchOrderReading() {

        // The first sort key is the boolean ordine_utenti < value, which is 0 for rows at or after
        // the searched value and 1 for rows before it. Rows from the searched position onward are
        // therefore listed first, and the earlier rows after them, each part in ascending order.
        // The value is escaped and quoted because ORDER BY takes no bind arguments.
        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.progressiveOrder)) {
            from = from.orderBy("ordine_utenti <" + DatabaseUtils.sqlEscapeString(AppContext.Filters.searchParams.progressiveOrder) + ", ordine_utenti");
        }
    }

    //endregion

    /*****************************************************************************/
    /*                              ORDERS DATA                                  */
    /*****************************************************************************/

    //region ------------------------- ORDERS DATA

    static From createFromLetture(boolean filterRead, boolean filterEditTime, From mFrom) {
        if (AppContext.Filters != null && !filterRead) {
            if (AppContext.Filters.enteIds != null && AppContext.Filters.enteIds.size() > 0) {
                // SQLUtils.IN adds the membership conditions; a null or empty id list adds none.
                mFrom = SQLUtils.IN(mFrom, "ente_id", AppContext.Filters.enteIds);
            }

            if (AppContext.Filters.fornituraIds != null && AppContext.Filters.fornituraIds.size() > 0) {
                mFrom = SQLUtils.IN(mFrom, "fornitura", AppContext.Filters.fornituraIds);
            }

            if (AppContext.Filters.periodicitaIds != null && AppContext.Filters.periodicitaIds.size() > 0) {
                mFrom = SQLUtils.IN(mFrom, "periodicita", AppContext.Filters.periodicitaIds);
            }

            if (AppContext.Filters.accessibilitaIds != null && AppContext.Filters.accessibilitaIds.size() > 0) {
                mFrom = SQLUtils.IN(mFrom, "acc", AppContext.Filters.accessibilitaIds);
            }

            if (AppContext.Filters.progressivo > 0) {
                // progressivo is filtered here, and filtered again at the progressivo and sequenza
                // step when a sequenza is also set.
                mFrom = mFrom.where("progressivo = ?", AppContext.Filters.progressivo);
            }

            if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mDateEnd)) {

                // "endDateWithoutExpiration" is a marker, not a date: it selects rows with no
                // data_fine. With includiAccessibili set, rows with no data_fine are added to the
                // chosen date; otherwise only the exact date matches.
                if (AppContext.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
                    mFrom = mFrom.where("(data_fine IS NULL OR data_fine = '')");

                } else if (AppContext.Filters.includiAccessibili) {
                    mFrom = mFrom.where("(data_fine = ? OR data_fine = '' OR data_fine IS NULL)", AppContext.Filters.mDateEnd);
                } else {

                    mFrom = mFrom.where("data_fine = ?", AppContext.Filters.mDateEnd);
                }
            }

            // The time-slot filter is skipped when it equals the "all day" resource text or when
            // includiAccessibili is set. AppContext.mainActivity must be non-null whenever
            // mTimeEnd has a value.
            if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mTimeEnd)
                    && !AppContext.Filters.mTimeEnd.equals(AppContext.mainActivity.getString(R.string.filter_all_day))
                    && !AppContext.Filters.includiAccessibili) {
                mFrom = mFrom.where("fascia_oraria = ?", AppContext.Filters.mTimeEnd);
            }

            if (AppContext.Filters.caricoTerminale != null) {
                mFrom = mFrom.where("carico = ?", AppContext.Filters.caricoTerminale.id);
            }

            if (AppContext.Filters.localitaIds != null && AppContext.Filters.localitaIds.size() > 0) {
                mFrom = SQLUtils.IN(mFrom, "localita", AppContext.Filters.localitaIds);
            }

            if (AppContext.Filters.indirizzoIds != null && AppContext.Filters.indirizzoIds.size() > 0) {
                mFrom = SQLUtils.IN(mFrom, "indirizzo", AppContext.Filters.indirizzoIds);
            }

            if (AppContext.Filters.progressivo > 0 && AppContext.Filters.sequenza > 0) {
                mFrom = mFrom.where("progressivo=" + AppContext.Filters.progressivo + " and sequenza=" + AppContext.Filters.sequenza);
            }

            // The OldFilters values are compared as given. The comune and localita conditions
            // compare against UPPER() of the columns, so those values must already be uppercase to
            // match.
            if (AppContext.OldFilters.indirizzo != null && AppContext.OldFilters.indirizzo.length() > 0) {
                mFrom = mFrom.where("indirizzo=?", AppContext.OldFilters.indirizzo);
            }
            if (AppContext.OldFilters.comune != null && AppContext.OldFilters.comune.length() > 0) {
                mFrom = mFrom.where("CASE WHEN (comune is null OR comune='') THEN UPPER(localita) ELSE UPPER(comune) END = ?", AppContext.OldFilters.comune);
            }
            if (AppContext.OldFilters.zona != null && AppContext.OldFilters.zona.length() > 0) {
                mFrom = mFrom.where("zona=?", AppContext.OldFilters.zona);
            }
            if (AppContext.OldFilters.localita != null && AppContext.OldFilters.localita.length() > 0) {
                mFrom = mFrom.where("CASE WHEN localita is null THEN UPPER(comune) ELSE UPPER(localita) END= ?", AppContext.OldFilters.localita);
            }
            if (AppContext.OldFilters.civico != null && AppContext.OldFilters.civico.length() > 0) {
                mFrom = mFrom.where("civico=?", AppContext.OldFilters.civico);
            }
            if (AppContext.OldFilters.enteId > 0) {
                mFrom = mFrom.where("ente_id=" + AppContext.OldFilters.enteId);
            }

            // mostraNonTrattati drops 'LET' rows as well; 'SPE' rows are dropped anyway at the
            // end.
            if (AppContext.Filters.mostraNonTrattati) { //  Non mostrare le letture lette

                mFrom = mFrom.where("stato not in (?,?)", "LET", "SPE");
            }

            if (AppContext.Filters.showSostituzioni) { // Mostra solo le sostituzioni periodicita = 'Y'

                mFrom = mFrom.where("periodicita = 'Y'");
            }

            if (AppContext.Filters.showFirstReadingDone) { // Mostra solo i primi passaggi svolti

                mFrom = mFrom.where("data_primo_passaggio!= ?", "");
            }

            if (AppContext.Filters.showOutOfPLan) { // Mostra le letture fuori giro
                mFrom = mFrom.where("flag_fuori_giro!= ?", "0");
            }

            if (AppContext.Filters.showAppointments) {
                mFrom = mFrom.where("data_ora_appuntamento IS NOT NULL");
            }

            if (AppContext.Filters.showRadioCode) {
                mFrom = mFrom.where("matricola_radio IS NOT NULL AND matricola_radio!=''");
            }

            if (AppContext.Filters.showNoRadioCode) {
                mFrom = mFrom.where("(matricola_radio IS  NULL OR matricola_radio='')");
            }

            if(AppContext.Filters.showOnlyRead){
                // Combined with mostraNonTrattati, this condition leaves no rows, since stato
                // cannot be 'LET' and not 'LET' at once.
                mFrom = mFrom.where("stato in (?)", "LET");
            }

            // SQLite's % turns text into an integer from its leading digits, so "12B" counts as 12
            // and is even, and a civico with no leading digits counts as 0 and is also even.
            // Setting civiciPari and civiciDispari together returns no rows.
            if (AppContext.Filters.civiciPari) {
                mFrom = mFrom.where("civico%2==0");
            }

            if (AppContext.Filters.civiciDispari) {
                mFrom = mFrom.where("civico%2!=0");
            }

            if (AppContext.Filters.avvisiRilasciati) {
                // Rows whose esito_contatto is NULL match neither this condition nor the one for
                // avvisiDaRilasciare, because comparisons with NULL are never true in SQL.
                mFrom = mFrom.where("esito_contatto!=''")
                        .where("modalita_preavviso=4");
            }

            if (AppContext.Filters.avvisiDaRilasciare) {
                mFrom = mFrom.where("esito_contatto=''")
                        .where("modalita_preavviso=4");
            }

            if (AppContext.Filters.avvisoDate != null) {
                if (AppContext.Filters.avvisiWithoutDate) {
                    // The limit date is compared as a millisecond count from getTime(), so
                    // data_limite_avviso must be stored that way. avvisiWithoutDate also keeps
                    // rows that have no limit date.
                    mFrom = mFrom.where("(data_limite_avviso IS NULL OR data_limite_avviso <= ?)", AppContext.Filters.avvisoDate.getTime());
                } else {
                    mFrom = mFrom.where("data_limite_avviso <= ?", AppContext.Filters.avvisoDate.getTime());
                }
            }

            // statoContatoreFilter must be non-null; only a non-empty value adds a condition.
            if (!AppContext.Filters.statoContatoreFilter.isEmpty()) {
                mFrom = mFrom.where("stato_contatore=?", AppContext.Filters.statoContatoreFilter);
            }
        }

        mFrom = mFrom.where("stato != ?", "SPE");

        if (filterRead) {
            mFrom = mFrom.where("stato = ?", "LET");

            if (filterEditTime) {
                // Only readings changed in the last 10 minutes
                long currentDate = new Date(JavaHelper.GetUTCDateTimeAsDate().getTime() - 600000L).getTime();
                // stato_time is compared as a millisecond count against UTC now minus 600000 ms. A
                // row changed 5 minutes ago passes, while one changed 11 minutes ago does not.
                mFrom = mFrom.and("stato_time > " + currentDate);
            }
        }

        return mFrom;
    }

    /**
     * Uses the same sortType table as CreateOrderLetture. The difference is the fallback: a null
     * Filters or a negative sortType orders by sequenza, while a value above 9 still adds no
     * ordering.
     */
    static void createOrderLinearReadings() {
        if (AppContext.Filters != null &&
                AppContext.Filters.sortType >= 0) {

            if (AppContext.Filters.sortType == 0) {
                from = from.orderBy("sequenza");
            } else if (AppContext.Filters.sortType == 1) {
                from = from.orderBy("comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
            } else if (AppContext.Filters.sortType == 2) {
                from = from.orderBy("ordine_vie asc, ordine_civici asc");
            } else if (AppContext.Filters.sortType == 3) {
                from = from.orderBy("ordine_utenti");
            } else if (AppContext.Filters.sortType == 4) {
                from = from.orderBy("zona,libro,pagina");
            } else if (AppContext.Filters.sortType == 5) {
                from = from.orderBy("progressivo, ordine_utenti asc");
            } else if (AppContext.Filters.sortType == 6) {
                from = from.orderBy("data_ora_appuntamento");
            } else if (AppContext.Filters.sortType == 7) {
                from = from.orderBy("zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 8) {
                from = from.orderBy("zona, libro, pagina, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 9) {
                from = from.orderBy("progressivo, carico, zona, libro, pagina, progressivo_istruzione");
            }
        } else {
            from = from.orderBy("sequenza");
        }
    }


    //endregion

    /*****************************************************************************/
    /*                              MISC DATA                                    */
    /*****************************************************************************/

    //region ------------------------- MISC DATA

    public static List<Lettura> getOldReadingsToDelete(Date date) {
        // Selects 'SPE' rows whose data_lettura text equals the given day formatted as dd-MM-yyyy.
        // It is an exact day match, not a "before" comparison, and rows stored in another format
        // are missed.
        return new Select().from(Lettura.class)
                .where("data_lettura = ?", new SimpleDateFormat("dd-MM-yyyy").format(date))
                .and("stato = ?", "SPE")
                .execute();
    }

    public static List<Locazione> getLocazioniForSpinner(int ente_id, String posizione) {
        // Rows whose posizione is "*" match every posizione, so they are listed alongside the ones
        // for the requested posizione.
        return new Select().from(Locazione.class)
                .where("ente_id = ? and posizione in (?,?)", ente_id, posizione, "*")
                .orderBy("descrizione")
                .execute();
    }

    public static List<Locazione> getLocazioniForSpinner(int ente_id) {
        return new Select().from(Locazione.class)
                .where("ente_id = ? ", ente_id)
                .orderBy("descrizione")
                .execute();
    }

    public static List<ActivityOperation> getActivityOperations(int ente_id) {
        // The ente id is compared with the entity_id column of ActivityOperation, and the rows are
        // ordered by ordine and then code.
        return new Select().from(ActivityOperation.class)
                .where("entity_id = ? ", ente_id)
                .orderBy("ordine, code")
                .execute();
    }

    public static Segnalazione getSegnalazioniByCode(String code, String id_company) {
        // The local From hides the static field, so this lookup leaves the shared list query
        // unchanged. executeSingle returns the first match or null.
        From from = new Select().from(Segnalazione.class);

        from = from.where("codice = ?", code);
        from = from.where("ente_id = ?", id_company);

        Segnalazione sgn = from.executeSingle();

        return sgn;
    }

    public static Segnalazione getSegnalazioneCodeForPostcard() {
        // Returns any one segnalazione with a positive flag_cartolina, from any ente; the next
        // method restricts the match to one ente.
        Segnalazione sgn = new Select().from(Segnalazione.class)
                .where("flag_cartolina > 0")
                .executeSingle();

        return sgn;
    }

    public static Segnalazione getSegnalazioneCodeForPostcardAndAgency(int ente_id) {
        Segnalazione sgn = new Select().from(Segnalazione.class)
                .where("flag_cartolina > 0")
                .where("ente_id =?", ente_id)
                .executeSingle();

        return sgn;
    }

    public static List<Segnalazione> getSegnalazioniForSpinner(int ente_id,
                                                               int sede_id,
                                                               String fornitura,
                                                               int flag_lettura,
                                                               int flag_non_lettura,
                                                               int flag_no_autolettura,
                                                               int flag_acc_a,
                                                               int flag_acc_n,
                                                               int flag_acc_p) {
        // fornitura is used as a column name: a value "X" adds "X = 1", so only segnalazioni whose
        // X column is 1 remain. A flag of 1 adds that condition and any other value skips it.
        // flag_no_autolettura works differently: any value of 0 or more must match exactly, while
        // a negative value ignores the column.
        From from = new Select().from(Segnalazione.class);

        from = from.where("ente_id = ?", ente_id);
        from = from.where("sede_id = ?", sede_id);

        if (fornitura != null && fornitura.length() > 0) {
            from = from.where(fornitura + " = ?", 1);
        }

        if (flag_lettura == 1) {
            from = from.where("flag_lettura = ?", flag_lettura);
        }

        if (flag_non_lettura == 1) {
            from = from.where("flag_non_lettura = ?", flag_non_lettura);
        }

        if (flag_no_autolettura >= 0) {
            from = from.where("flag_no_autolettura = ?", flag_no_autolettura);
        }

        if (flag_acc_a == 1) {
            from = from.where("flag_A = ?", flag_acc_a);
        }

        if (flag_acc_n == 1) {
            from = from.where("flag_N = ?", flag_acc_n);
        }

        if (flag_acc_p == 1) {
            from = from.where("flag_P = ?", flag_acc_p);
        }

        return from.orderBy("ordine,codice").execute();
    }

    public static List<Segnalazione> hasSegnalazioneLetturaFacoltativa(int ente_id,
                                                                       int sede_id,
                                                                       String fornitura,
                                                                       int flag_lettura,
                                                                       int flag_non_lettura,
                                                                       int flag_no_autolettura,
                                                                       int flag_acc_a,
                                                                       int flag_acc_n,
                                                                       int flag_acc_p) {

        // Same filters as getSegnalazioniForSpinner, plus flag_lettura_facoltativa_609 = 1 and no
        // ordering. The caller receives the matching list, empty when none qualify.
        From from = new Select().from(Segnalazione.class);

        from = from.where("ente_id = ?", ente_id);
        from = from.where("sede_id = ?", sede_id);

        if (fornitura != null && fornitura.length() > 0) {
            from = from.where(fornitura + " = ?", 1);
        }

        if (flag_lettura == 1) {
            from = from.where("flag_lettura = ?", flag_lettura);
        }

        if (flag_non_lettura == 1) {
            from = from.where("flag_non_lettura = ?", flag_non_lettura);
        }

        if (flag_no_autolettura >= 0) {
            from = from.where("flag_no_autolettura = ?", flag_no_autolettura);
        }

        if (flag_acc_a == 1) {
            from = from.where("flag_A = ?", flag_acc_a);
        }

        if (flag_acc_n == 1) {
            from = from.where("flag_N = ?", flag_acc_n);
        }

        if (flag_acc_p == 1) {
            from = from.where("flag_P = ?", flag_acc_p);
        }

        from = from.where("flag_lettura_facoltativa_609 = ?", 1);

        return from.execute();
    }

    public static List<SottoSegnalazione> getSegnalazioniAnlForSpinner(int ente_id, int sede_id, String codice_segnalazione, String fornitura) {
        // Sub-segnalazioni of one code for an ente and sede. A non-empty fornitura again names a
        // column that must equal 1, and the rows are ordered by codice.
        From from = new Select().from(SottoSegnalazione.class);

        from = from.where("ente_id = ?", ente_id);
        from = from.where("sede_id = ?", sede_id);
        from = from.where("codice_segnalazione = ?", codice_segnalazione);

        if (fornitura != null && fornitura.length() > 0) {
            from = from.where(fornitura + " = ?", 1);
        }

        Log.d("LOG_DB_QUERY", from.toSql());

        List<SottoSegnalazione> listSottoSegnalazioni = from.orderBy("codice").execute();

        return listSottoSegnalazioni;
    }

    public static SottoSegnalazione getSottoSegnalazioneFor(int id) {
        From from = new Select().from(SottoSegnalazione.class);

        from = from.where("sotto_segnalazione_id = ?", id);

        Log.d("LOG_DB_QUERY", from.toSql());

        // The query runs as a list, and its first row, or null, is returned, which matches
        // executeSingle.
        List<SottoSegnalazione> listSottoSegnalazioni = from.execute();

        if (listSottoSegnalazioni != null && listSottoSegnalazioni.size() > 0) {
            return listSottoSegnalazioni.get(0);
        } else {
            return null;
        }
    }

    public static List<Catalogo> getCataloghiForSpinner(int ente_id, String nome_campo) {
        // Catalog entries for one field of one ente, ordered by codice and then descrizione.
        return new Select().from(Catalogo.class)
                .where("ente_id = ? and nome_campo = ?", ente_id, nome_campo)
                .orderBy("codice, descrizione")
                .execute();
    }

    public static Contatore getCounterMachineByCode(String code) {
        From from = new Select().from(Contatore.class);

        return from.where("codice_identificativo = ?", code)
                .executeSingle();
    }

    public static List<Diagnostica> getDiagnosticsByCounterAndNumber(int counter_machine_id, int number_voice) {
        From from = new Select().from(Diagnostica.class);

        // Rows whose voce is -1 are returned together with the rows for the requested voce.
        return from.where("contatore_id = ? and  voce in (?,?) ", counter_machine_id, number_voice, "-1")
                .execute();
    }

    /**
     * Saves the reading, then its rilevazioni and photos, in one transaction. If any save throws,
     * setTransactionSuccessful is never reached and endTransaction in finally rolls every write
     * back. The reading is saved first, so its row exists before the child rows are written.
     */
    public static void saveLettura(Lettura lettura) {
        ActiveAndroid.beginTransaction();
        try {
            lettura.save();

            if (lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0) {
                for (LetturaRilevazione rilevazione : lettura.Rilevazioni)
                    rilevazione.save();
            }

            if (lettura.Fotos != null && lettura.Fotos.size() > 0) {
                for (LetturaFoto foto : lettura.Fotos)
                    foto.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Same transaction pattern for an extra reading and its photos.
     */
    public static void saveLetturaExtra(LetturaExtra letturaExtra) {
        ActiveAndroid.beginTransaction();
        try {
            letturaExtra.save();

            if (letturaExtra.Fotos != null && letturaExtra.Fotos.size() > 0) {
                for (LetturaFoto foto : letturaExtra.Fotos)
                    foto.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<LetturaRilevazione> getRilevazioniForReading(int reading_id) {
        From from = new Select().from(LetturaRilevazione.class);

        return from.where("let_lettura_id=?", reading_id)
                .execute();
    }

    public static List<Configurazione> getConfigurazioni() {
        From from = new Select().from(Configurazione.class);

        return from.execute();
    }

    public static List<Configurazione> getConfigurationForEntity(int entity_id, int contract_id) {
        From from = new Select().from(Configurazione.class);

        return from.where("ente_id= ? and appalto_id= ?", entity_id, contract_id)
                .execute();
    }


    /**
     * Counts done and total readings for the address selected in filters with one aggregate query.
     * letture counts stato 'LET' and totali counts rows with a positive lettura_id. The query has
     * no 'SPE' exclusion and no carico filter, and its values are inlined with single quotes
     * doubled. The indirizzo filter is a contains match on the uppercased street.
     */
    public static CounterReading getCounterTotalDoneForAddress(ReadingFilters filters) {
        CounterReading counterReading = new CounterReading();
        Cursor c;

        SQLUtils.clearCache();
        StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);


        String queryCount = "Select ";
        queryCount += "sum(CASE WHEN l.stato='LET' THEN 1 ELSE 0 END) as letture,";
        queryCount += "sum(CASE WHEN l.lettura_id>0 THEN 1 ELSE 0 END) as totali";
        queryCount += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
        if (AppContext.Filters.progressivo > 0)
            queryCount += "and l.progressivo=" + AppContext.Filters.progressivo + " ";
        if (filters.enteId > 0)
            queryCount += "and e.ente_id=" + filters.enteId + " ";
        if (filters.localita != null && filters.localita.length() > 0)
            queryCount += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END =   '" + filters.localita.replace("'", "''") + "'";
        if (filters.comune != null && filters.comune.length() > 0)
            queryCount += "and UPPER(l.comune) =  '" + filters.comune.replace("'", "''") + "'";
        if (filters.indirizzo != null && filters.indirizzo.length() > 0)
            queryCount += "and UPPER(l.indirizzo) like '%" + filters.indirizzo.toUpperCase().replace("'", "''") + "%' ";
        if (filters.zona != null && filters.zona.length() > 0)
            queryCount += "and zona='" + filters.zona.replace("'", "''") + "' ";
        // An aggregate without GROUP BY yields exactly one row. When no reading matches, the sums
        // are NULL, getInt returns 0, and the counter shows 0 of 0.
        c = ActiveAndroid.getDatabase().rawQuery(queryCount, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    counterReading.mCounterDone = c.getInt(c.getColumnIndex("letture"));
                    counterReading.mCounterTotal = c.getInt(c.getColumnIndex("totali"));
                }
            }
            c.close();
        }
        return counterReading;
    }

    /**
     * Returns the distinct limit dates of the 'ASS' and 'CAR' readings, in ascending order.
     * groupBy keeps one reading per date, and only its data_limite_avviso is used.
     */
    public static List<Date> getLimitiAvviso() {
        List<Date> dates = new ArrayList<>();

        List<Lettura> letture = new Select().from(Lettura.class)
                .where("stato IN ('ASS', 'CAR')")
                .and("data_limite_avviso IS NOT NULL")
                .groupBy("data_limite_avviso")
                .orderBy("data_limite_avviso")
                .execute();

        for (Lettura lettura : letture) {
            dates.add(lettura.data_limite_avviso);
        }

        return dates;
    }



    public static List<RadioDato> getRadioDatiToUpload() {
        // Radio rows not yet sent (inviato 0), except those whose chiave is "ERROR_APP".
        return new Select().from(RadioDato.class)
                .where("inviato = ?", 0)
                .and("chiave != ?", "ERROR_APP")
                .execute();
    }

    public static RadioDato getRadioDatoWithMatricolaAndChiave(String matricolaRadio, String key) {
        // One radio row for the serial and key pair, or null; executeSingle keeps the first if
        // there are several.
        RadioDato rd = new Select()
                .from(RadioDato.class)
                .where("matricola_radio = ?", matricolaRadio)
                .and("chiave = ?", key)
                .executeSingle();

        return rd;
    }

    /**
     * A reading counts as alarmed when its ERROR_FLAGS radio row exists and its value is neither
     * empty nor "0". A value of "0" gives false and "4" gives true. Without a radio serial there is
     * no such row.
     */
    public static boolean isReadingAlarmed(Lettura lettura) {
        if (lettura.matricola_radio == null) return false;
        RadioDato dataAlarm = getRadioDatoWithMatricolaAndChiave(lettura.matricola_radio, "ERROR_FLAGS");
        return dataAlarm != null && !JavaHelper.isNullOrEmpty(dataAlarm.valore) && !dataAlarm.valore.equalsIgnoreCase("0");
    }

    /**
     * Returns each distinct progressivo among readings whose stato is not 'SPE'; groupBy leaves
     * one reading per value. When there are none, an empty list is returned, never null.
     */
    public static List<Integer> getProgressiviFromLetture() {
        List<Lettura> letture = new Select().from(Lettura.class)
                .where("stato != 'SPE'")
                .groupBy("progressivo")
                .execute();

        if (letture != null && letture.size() > 0) {
            List<Integer> progressivi = new ArrayList<>();

            for (Lettura lettura : letture) {
                if (lettura != null) progressivi.add(lettura.progressivo);
            }

            return progressivi;
        }

        return new ArrayList<>();
    }



    public static void deleteAllLavorazioni() {
        // Removes every Lavorazione row without a condition.
        new Delete().from(Lavorazione.class).execute();
    }


    //endregion
}
