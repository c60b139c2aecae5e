/*
 * Applies a remote meter reading, received as a broadcast, to the matching pending Lettura. When
 * Status is OK it takes the serial and the counter extras, finds the reading for that serial, and
 * skips it if it is missing, already LET or SPE, or flagged with a metrological fault. Otherwise
 * it writes a value into each LetturaRilevazione chosen by its lettura_map prefix, marks the
 * reading as a LET telereading with a prefixed note, and keeps the message's date and time instead
 * of those set by prepareLetturaForSave. Finally it saves everything and sends a local broadcast
 * with the reading id.
 */
package it.fenletec.gea5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.services.LogService;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GestReceiver extends BroadcastReceiver {

    private static final String TAG = GestReceiver.class.toString();

    /**
     * The message carries Data as yyyyMMdd and Ora as HHmmss, and both are stored as dd-MM-yyyy
     * and HH:mm:ss, so an Ora of 093005 is saved as 09:30:05.
     */
    private static final SimpleDateFormat PARSE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat PARSE_HOUR_FORMAT = new SimpleDateFormat("HHmmss");

    private static final SimpleDateFormat SAVE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat SAVE_HOUR_FORMAT = new SimpleDateFormat("HH:mm:ss");

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action, and any status other than "OK", is ignored without logging.
        if ("it.gestsrl.amrgest.AMR_MESSAGE".equals(intent.getAction())) {

            String status = intent.getStringExtra("Status");
            if (status.equals("OK")) {
                String matricola = intent.getStringExtra("Matricola");
                LogService.geaLog(context, "LOG_RECEIVER", "GESTRECEIVER MATRICOLA:" + matricola);

                // -1 marks a value that is absent, because each getIntExtra and getLongExtra call
                // below also falls back to -1.
                int lettura = -1;
                long letturaLitri = -1;
                int letturaCalore = -1;
                int t1 = -1;
                int t2 = -1;

                // Counters and tariffs are read in separate try blocks, so a failure in one group
                // does not stop the other from being read.
                try {
                    lettura = intent.getIntExtra("Lettura", -1);
                    letturaLitri = intent.getLongExtra("LetturaLitri", -1);
                    letturaCalore = intent.getIntExtra("LetturaCalore", -1);
                } catch (Exception ex) {
                    LogService.geaLog(context, TAG, String.format("ERRORE Ricevuta telelettura, ECCEZIONE nella lettura dei dati: %s", matricola));
                }

                try {
                    t1 = intent.getIntExtra("tariffa1", -1);
                    t2 = intent.getIntExtra("tariffa2", -1);
                } catch (Exception tariffa_ex) {
                    LogService.geaLog(context, TAG, String.format("ERRORE Ricevuta telelettura, ECCEZIONE nella lettura delle TARIFFE , matricola: %s", matricola));
                }

                LogService.geaLog(context, TAG, String.format("Ricevuta telelettura con stato OK. Matricola: %s - Lettura: %d - LetturaLitri: %d - LetturaCalore: %d - Tariffa1: %d - Tariffa2: %d", matricola, lettura, letturaLitri, letturaCalore, t1, t2));

                Lettura currentReading = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe(matricola);

                if (currentReading == null) {
                    LogService.geaLog(context, TAG, "Telelettura ignorata per matricola non trovata.");
                    return;
                }

                // The state is checked here whatever the lookup already filters, so a reading that
                // is already LET or SPE is never overwritten.
                if (currentReading.stato.equals("LET")
                        || currentReading.stato.equals("SPE")) {
                    LogService.geaLog(context, TAG, "Telelettura ignorata perché già eseguita.");
                    return;
                }

                // Any positive guasto_metrologico value blocks the telereading.
                if (currentReading.guasto_metrologico > 0) {
                    LogService.geaLog(context, TAG, "Lettura ignorata perché GUASTO METROLOGICO");
                    return;
                }

                try {
                    // The shared GPS helper is created only when none exists yet.
                    if (AppContext.gpsHelper == null) {
                        AppContext.gpsHelper = new GPSHelper(context, null);
                    }

                    // Raw values are divided by 1000 and turned into strings: letturaLitri 123456
                    // gives "123.456", a tariff of 1500 gives "1.5", and an absent -1 gives
                    // "-0.001".
                    final String readingParsed = (double) letturaLitri / 1000d + "";
                    final String tariffaParsed1 = t1 / 1000.00 + "";
                    final String tariffaParsed2 = t2 / 1000.00 + "";
                    final String readingNumberParsed = (double) letturaCalore / 1000d + "";

                    // Both parses run before the reading is changed, so a bad Data or Ora leads to
                    // the ParseException catch with nothing modified or saved.
                    final String dataLettura = SAVE_DATE_FORMAT.format(PARSE_DATE_FORMAT.parse(intent.getStringExtra("Data")));
                    final String oraLettura = SAVE_HOUR_FORMAT.format(PARSE_HOUR_FORMAT.parse(intent.getStringExtra("Ora")));
                    currentReading.stato = "LET";
                    currentReading.telelettura = 1;
                    // An existing note "abc" becomes "[TELELETTURA] - abc", and an empty note
                    // becomes just "[TELELETTURA]".
                    currentReading.nota = String.format("[TELELETTURA]%s", !JavaHelper.isNullOrEmpty(currentReading.nota) ? " - " + currentReading.nota : "");

                    // A lettura_map starting with 13 gets the heat counter, 80 gets tariff 1, 81
                    // gets tariff 2, and any other value, including null, gets the main counter;
                    // each row is saved straight away.
                    for (LetturaRilevazione rilevazione : currentReading.Rilevazioni) {
                        if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("13")) {
                            // TAG DI CALORE
                            if (currentReading.fornitura.equalsIgnoreCase("T")) {
                                rilevazione.lettura = readingNumberParsed;
                            } else {
                                // Supply type T stores the scaled value and any other type stores
                                // the raw integer, so a letturaCalore of 4200 is saved as "4.2" or
                                // "4200".
                                rilevazione.lettura = String.valueOf(letturaCalore);
                            }

                        } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("80")) {
                            // Tariffa 1
                            rilevazione.lettura = tariffaParsed1;
                        } else if (rilevazione.lettura_map != null && rilevazione.lettura_map.startsWith("81")) {
                            // Tariffa 2
                            rilevazione.lettura = tariffaParsed2;
                        }
                        else {
                            if (currentReading.fornitura.equalsIgnoreCase("T")) {
                                rilevazione.lettura = readingParsed;
                            } else {
                                // The non-T branch uses the integer Lettura extra, while the T
                                // branch uses the scaled LetturaLitri value.
                                rilevazione.lettura = String.valueOf(lettura);
                            }
                        }

                        rilevazione.save();
                    }

                    ReadingHelper.prepareLetturaForSave(currentReading);

                    // prepareLetturaForSave stamps the current date and time: the message's are kept.
                    currentReading.data_lettura = dataLettura;
                    for (LetturaRilevazione rilevazione : currentReading.Rilevazioni) {
                        rilevazione.ora_lettura = oraLettura;
                        rilevazione.save();
                    }

                    // The reading itself is saved after all its rows carry the message time.
                    currentReading.save();
                    LogHelper.logLettura(currentReading);

                    // The broadcast goes only through LocalBroadcastManager, so only receivers
                    // inside this app see the updated lettura_id under the "id" key.
                    Intent internalIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                    internalIntent.putExtra("id", currentReading.lettura_id);

                    // notify that the reading has been updated
                    LocalBroadcastManager.getInstance(context).sendBroadcast(internalIntent);
                } catch (ParseException e) {
                    // A parse failure is only logged, so no broadcast is sent and the reading
                    // stays pending.
                    LogHelper.logException(e);
                }
            }
        }
    }
}
