/*
 * Shows reading statistics: onCreate fills every value label once from a series of count queries,
 * and the sniffer callback later refreshes only the four sniffer counters. The activity registers
 * itself with the WalkBySdk Bluetooth component in onCreate and unregisters in onDestroy, so
 * sniffer events reach it only while it exists. A touch listener on one title counts rapid taps
 * and opens a hidden dialog on the fiftieth.
 */
package it.fenletec.gea5.activities.statistics;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.SnifferCallback;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StatisticsActivity extends BaseActivity implements SnifferCallback  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        setStatisticTextView();
        LogHelper.logActivityNavigation(StatisticsActivity.class);

        // Pairs with the unregister call in onDestroy; from here on sniffer() may be called for
        // each Bluetooth sniffer event.
        WalkBySdk.Bluetooth().registerCallbackStatisticsActivity(this);
    }

    /**
     * Runs every query before writing any label, so a failure in any DAO call or view lookup skips
     * all later label updates and the tap listener, and is reported through logException as an
     * alert.
     */
    private void setStatisticTextView(){
        try {
            // Each count is the same query with different filter arguments; the last argument
            // splits a figure into its "manual" and "walkby" parts, and null leaves it unsplit.
            int totali = StatisticsDAO.getLettureCount(null, null, null,null , null, null, null);
            int totaliManual = StatisticsDAO.getLettureCount(null, null, null,null , null, null, "manual");
            int totaliWalkby = StatisticsDAO.getLettureCount(null, null, null,null , null, null, "walkby");

            int nonTrattati =  StatisticsDAO.getLettureCount(null, "LET", null,null , null, null, null);
            int nonTrattatiManual =  StatisticsDAO.getLettureCount(null, "LET", null,null , null, null, "manual");
            int nonTrattatiWalkBy =  StatisticsDAO.getLettureCount(null, "LET", null,null , null, null, "walkby");

            int trattati =  StatisticsDAO.getLettureCount("LET", null, null,null , null, null, null);
            int trattatiManual =  StatisticsDAO.getLettureCount("LET", null, null,null , null, null, "manual");
            int trattatiWalkBy =  StatisticsDAO.getLettureCount("LET", null, null,null , null, null, "walkby");

            int letture = StatisticsDAO.getLettureCount("LET", null, "E",null , null, null, null);
            int lettureManual = StatisticsDAO.getLettureCount("LET", null, "E",null , null, null, "manual");
            int nonLettureManual =  StatisticsDAO.getLettureCount("LET", null, null,"E" , null, null, "manual");

            // Stays 0 when there are no records, which avoids dividing by zero.
            int rendimento = 0;

            if(totali != 0){
                // 100*letture is an int product, the division is done in float, and the cast
                // truncates: letture 149 of totali 200 gives 74.5, shown as 74%.
                rendimento = (int)(100*letture/(float)totali);
            }

            int accessibiliLetti = StatisticsDAO.getLettureCount("LET", null, "E",null ,"A", null, null);
            // Derived by subtraction rather than queried: letture 150 with 120 accessible gives 30
            // inaccessible.
            int inaccessibiliLetti = letture-accessibiliLetti;

            int accessibiliNonLetti = StatisticsDAO.getLettureCount("LET", null, null,"E" ,"A", null, "manual");
            // Both operands are filtered to "manual", so this is the manual-only remainder.
            int inaccessibiliNonLetti = nonLettureManual-accessibiliNonLetti;

            int cartolineRilasciate = StatisticsDAO.getLettureCount("LET", null,null,"E" , null, "cartolina", null);
            int avvisiRilasciati = StatisticsDAO.getAvvisiRilasciati();
            int avvisiDaRilasciare = StatisticsDAO.getAvvisiDaRilasciare();

            int rendimentoNoCart = 0;

            // Only list sizes are used here; sniffer() recomputes the same four sizes later.
            int snifferToSendCounter = SnifferDAO.getSnifferToSend().size();
            int snifferTotalTodayCounter = SnifferDAO.getSnifferTotalToday().size();
            int snifferDeviceIdToSendCounter = SnifferDAO.getSnifferDeviceIdToSend().size();
            int snifferDeviceIdTotalTodayCounter = SnifferDAO.getSnifferDeviceIdTotalToday().size();

            if(totali != 0){
                // Counts readings plus manual non-readings minus released cartoline, as a
                // percentage of trattati: letture 150, nonLettureManual 30, cartolineRilasciate
                // 10, trattati 200 gives 170*100/200 = 85%.
                rendimentoNoCart = (int)(100*(letture+(nonLettureManual-cartolineRilasciate))/(float)trattati);
            }

            textViewSetString(R.id.statisticTotalValueTxt,  String.valueOf(totali));
            textViewSetString(R.id.statisticTotalManualValueTxt,  String.valueOf(totaliManual));
            textViewSetString(R.id.statisticTotalWalkByValueTxt,  String.valueOf(totaliWalkby));

            textViewSetString(R.id.statisticNonTrattatiValueTxt,  String.valueOf(nonTrattati));
            textViewSetString(R.id.statisticNonTrattatiManualValueTxt,  String.valueOf(nonTrattatiManual));
            textViewSetString(R.id.statisticNonTrattatiWalkByValueTxt,  String.valueOf(nonTrattatiWalkBy));

            textViewSetString(R.id.statisticTrattatiValueTxt,  String.valueOf(trattati));
            textViewSetString(R.id.statisticTrattatiManualValueTxt,  String.valueOf(trattatiManual));
            textViewSetString(R.id.statisticTrattatiWalkByValueTxt,  String.valueOf(trattatiWalkBy));

            // This label shows the manual-only count, while rendimento above is computed from
            // letture over all sources.
            textViewSetString(R.id.statisticLettureValueTxt, String.valueOf(lettureManual));
            textViewSetString(R.id.statisticNonLettureValueTxt, String.valueOf(nonLettureManual));
            textViewSetString(R.id.statisticRendimentoValueTxt, String.valueOf(rendimento) +"%");

            textViewSetString(R.id.statisticAccessibilityLettiValueTxt, String.valueOf(accessibiliLetti));
            textViewSetString(R.id.statisticInAccessibilityLettiValueTxt, String.valueOf(inaccessibiliLetti));
            textViewSetString(R.id.statisticAccessibilityNonLettiValueTxt, String.valueOf(accessibiliNonLetti));
            textViewSetString(R.id.statisticInAccessibilityNonLettiValueTxt, String.valueOf(inaccessibiliNonLetti));
            textViewSetString(R.id.statisticCartValueTxt, String.valueOf(cartolineRilasciate));

            textViewSetString(R.id.statisticRendimentoNoCartValueTxt, String.valueOf(rendimentoNoCart) +"%");
            textViewSetString(R.id.statisticAvvisiDaRilasciareValueTxt, String.valueOf(avvisiDaRilasciare));
            textViewSetString(R.id.statisticAvvisiRilasciatiValueTxt, String.valueOf(avvisiRilasciati));

            textViewSetString(R.id.statisticSnifferTodayValueTxt, String.valueOf(snifferTotalTodayCounter));
            textViewSetString(R.id.statisticSnifferToSendValueTxt, String.valueOf(snifferToSendCounter));

            textViewSetString(R.id.statisticSnifferDeviceIdTodayValueTxt, String.valueOf(snifferDeviceIdTotalTodayCounter));
            textViewSetString(R.id.statisticSnifferDeviceIdToSendValueTxt, String.valueOf(snifferDeviceIdToSendCounter));

            // Hidden dialog shown after 50 quick consecutive taps on the title
            TextView rendimentoNoCartTitle = (TextView) findViewById(R.id.statisticRendimentoNoCartTitleTxt);
            // Returning true from onTouch consumes every event, which is what lets this view keep
            // receiving ACTION_UP after ACTION_DOWN.
            rendimentoNoCartTitle.setOnTouchListener(new View.OnTouchListener() {
                // State of the anonymous listener, kept across calls for as long as the listener
                // lives.
                int numberOfTaps = 0;
                long lastTapTimeMs = 0;
                long touchDownMs = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("CLICKED", "action " + numberOfTaps);

                    // Masking drops the pointer index bits so multi-touch variants still match the
                    // plain action constants.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownMs = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            // a long press resets the sequence
                            if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                                numberOfTaps = 0;
                                lastTapTimeMs = 0;
                                break;
                            }

                            // A tap counts toward the sequence only if it follows the previous one
                            // within the double-tap timeout; otherwise it starts a new sequence at
                            // 1.
                            if (numberOfTaps > 0
                                    && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                                numberOfTaps += 1;
                            } else {
                                numberOfTaps = 1;
                            }

                            lastTapTimeMs = System.currentTimeMillis();

                            // Fires only when the count equals exactly 50; if the dialog is closed
                            // without its button the count keeps growing, and the dialog reappears
                            // only after a pause or long press resets it and 50 more quick taps
                            // follow.
                            if (numberOfTaps == 50) {
                                AlertDialog.Builder eggDialog = new AlertDialog.Builder(StatisticsActivity.this);
                                LayoutInflater inflater = LayoutInflater.from(StatisticsActivity.this);
                                View eggView = inflater.inflate(R.layout.dialog_egg, null);
                                eggDialog.setView(eggView);
                                eggDialog.setNeutralButton("Capra!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Resets the counter held by the touch listener, so
                                        // another 50 taps are needed.
                                        numberOfTaps = 0;
                                    }
                                });
                                eggDialog.show();
                            }
                            break;
                        default:
                            break;
                    }

                    return true;
                }
            });
        }
        catch (Exception ex){
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void statisticBtnBackClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sniffer callbacks once the activity is gone, matching the registration in
        // onCreate.
        WalkBySdk.Bluetooth().unregisterCallbackStatisticsActivity();
    }

    @Override
    public void sniffer(Date date, String message, String matricolaRadio) {
        try {
            // Blocks the calling thread for one second before querying; an interruption skips the
            // refresh and prints the stack trace.
            TimeUnit.SECONDS.sleep(1);
            // Only builds configured with Mode609.A2A refresh the counters; other builds keep the
            // values set in onCreate.
            if(BuildConfig.mode609 == Mode609.A2A) {
                    int snifferToSendCounter = SnifferDAO.getSnifferToSend().size();
                    int snifferTotalTodayCounter = SnifferDAO.getSnifferTotalToday().size();
                    int snifferDeviceIdToSendCounter = SnifferDAO.getSnifferDeviceIdToSend().size();
                    int snifferDeviceIdTotalTodayCounter = SnifferDAO.getSnifferDeviceIdTotalToday().size();
                    // Queries run on the callback thread, and only the label writes are posted to
                    // the UI thread.
                    runOnUiThread(() -> {
                        textViewSetString(R.id.statisticSnifferTodayValueTxt, String.valueOf(snifferTotalTodayCounter));
                        textViewSetString(R.id.statisticSnifferToSendValueTxt, String.valueOf(snifferToSendCounter));
                        textViewSetString(R.id.statisticSnifferDeviceIdTodayValueTxt, String.valueOf(snifferDeviceIdTotalTodayCounter));
                        textViewSetString(R.id.statisticSnifferDeviceIdToSendValueTxt, String.valueOf(snifferDeviceIdToSendCounter));
                    });
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
