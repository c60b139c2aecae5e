/*
 * Hosts the screen for one meter reading (lettura): it builds one child fragment per section named
 * in the reading's XML config, puts a lock overlay over them according to the record's state, and
 * runs the chain of steps that confirms and saves the reading. The chain starts at
 * readingContentBtnSaveClick and passes through saving and validation, serial and GPS checks,
 * anomaly prompts, census of supply points, signature, warehouse booking, printing and contract
 * alerts, ending in endSaveLettura, which sets state LET. Several steps stop to show a dialog or
 * start an activity, and the chain resumes either in the dialog's button handler or in
 * onActivityResult, matched by request code. The steps share the inherited lettura and letturaIdx,
 * the static ReadingContext.config and the mAppalto field. Most steps read mAppalto without
 * reloading it, so they depend on an earlier step having loaded it. A local broadcast for this
 * record reloads it and rebuilds the whole screen.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.puntiprese.PuntoErogazioneActivity;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.activities.reading.content.ReadingActContentFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentAvvisoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentCensimentoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentLetturaFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoConsumabiliFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentMagazzinoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentPhotoFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentPrinterFragment;
import it.fenletec.gea5.activities.reading.content.ReadingContentSegnalazioneFragment;
import it.fenletec.gea5.activities.reading.content.ReadingDiagnosticaFragment;
import it.fenletec.gea5.activities.reading.content.ReadingTagCheckFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingConfigHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.model.ReportResponse;
import it.fenletec.gea5.services.LogService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Contenitore generico per i contenuti della lettura. Il frammento contiene al suo interno altri
 * frammenti che mostrano i widget per la lettura e la segnalazione di anomalie.
 */
public class ReadingContentFragment extends ReadingBaseFragment {

    //region Fields

    private static final SimpleDateFormat ESITO_CONTATTO_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm");

    /**
     * Root of the inflated layout. It is kept so that the broadcast receiver can run initView and
     * updateLockScreen again later, since both look up their views inside it.
     */
    private View mRootView;

    /**
     * Contract (Appalto) for lettura.appalto_id. It is reloaded from CommonsDAO at each entry
     * point (initView, the first-passage and lock buttons, validation and saveAndConfirmLettura).
     * The later save steps read the copy loaded most recently without reloading it.
     */
    private Appalto mAppalto;

    /**
     * Label with the registered passage time. Its visibility also acts as the first-passage
     * button's mode: GONE means the next tap registers a passage, and VISIBLE means the next tap
     * offers to clear one.
     */
    private TextView mTextViewFirstTimeReading;

    /**
     * Handler for the first-passage button. It records a first or second visit in the reading's
     * passage date and time fields, or clears one, applying the contract's repeat-visit rule
     * (legge_609 / ripassi_609) and the photo and interval rules in obbligo_primo_passaggio.
     */
    private View.OnClickListener mFirstReadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloaded on each tap so that the rules come from the stored contract and not from a
            // copy taken when the view was built.
            mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
            // Flushes the child fragments' edits into lettura and the database before the passage
            // fields change. Photos and values entered so far are then counted by the checks
            // below, and they survive the lettura.save() calls that follow.
            saveLettura();
            // GONE means no passage is on show, so this branch registers one. Any other visibility
            // falls through to the clear branch at the bottom.
            if (mTextViewFirstTimeReading.getVisibility() == View.GONE) {
                // Becomes true only when the repeat-visit rule allows a new passage. It is
                // consulted only when legge_609 is 1. With legge_609 at 0 it stays false and the
                // contract is not restricted.
                boolean warehouseCheck = false;
                if (mAppalto.legge_609 == 1) {
                    // ripassi_609 holds a count and a unit joined by "_", where the unit is D, M
                    // or Y. For example, with "10_D" the code moves today back 10 days; if that
                    // moment is still after the previous reading date, at least 10 days have
                    // passed and the passage is allowed.
                    String rule = mAppalto.ripassi_609;
                    if (rule != null && !rule.isEmpty()) {
                        String[] rules = rule.split("_");
                        // A count that is not a number, or a rule with no underscore, throws here,
                        // and nothing in this listener catches it.
                        int distance = Integer.parseInt(rules[0]);
                        // getDateFromPrecedente returns null when the previous reading date does
                        // not parse as dd/MM/yyyy. Calendar.after returns false for an argument
                        // that is not a Calendar, so in that case warehouseCheck stays false and
                        // the passage is refused.
                        Calendar lastLettura = getDateFromPrecedente(lettura.data_lettura_precedente_ente);
                        Calendar now = Calendar.getInstance();
                        switch (rules[1]) {
                            case "D":
                                // Calendar is lenient by default, so a day number at or below zero
                                // rolls back into the previous year. For example, day 5 minus 10
                                // gives day -5, which is late December of the year before.
                                now.set(Calendar.DAY_OF_YEAR, (now.get(Calendar.DAY_OF_YEAR) - distance));
                                if (now.after(lastLettura)) {
                                    warehouseCheck = true;
                                }
                                break;

                            case "M":
                                // Month arithmetic also relies on leniency. March (index 2) minus
                                // 6 gives -4, which becomes September (index 8) of the previous
                                // year.
                                now.set(Calendar.MONTH, (now.get(Calendar.MONTH) - distance));
                                if (now.after(lastLettura)) {
                                    warehouseCheck = true;
                                }
                                break;

                            case "Y":
                                // Year unit: the same comparison shifted by whole years.
                                now.set(Calendar.YEAR, (now.get(Calendar.YEAR) - distance));
                                if (now.after(lastLettura)) {
                                    warehouseCheck = true;
                                }
                                break;

                            // An unknown unit letter leaves warehouseCheck false, so with
                            // legge_609 at 1 the passage is refused.
                            default:
                                break;
                        }
                    } else {
                        // A missing or empty repeat rule under legge_609 places no restriction on
                        // passages.
                        warehouseCheck = true;
                    }
                }


                // && binds tighter than ||, so this means "legge_609 is 0, or the rule allowed it
                // under legge_609 1". A value such as 2 reaches neither this branch nor the one at
                // 263, and the tap then only saves.
                if (mAppalto.legge_609 == 0 || warehouseCheck && mAppalto.legge_609 == 1) {
                    // The dialog returned by show() gets Yes/No buttons through setButton and is
                    // shown again below. Nothing is registered unless the user taps Yes.
                    AlertDialog alertDialog = UtilityHelper.createAlertDialogOk(getActivity(), R.string.alert_first_reading_doing_title,
                            R.string.alert_first_reading_doing_message, true, false).show();
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.std_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A single Date feeds both strings, so the stored day and time
                                    // belong to the same instant.
                                    Date currentDate = new Date();
                                    String timeStampDate = new SimpleDateFormat("dd/MM/yyyy").format(currentDate);
                                    String timeStampHour = new SimpleDateFormat("HH:mm:ss").format(currentDate);
                                    // obbligo_primo_passaggio holds four fields separated by "*":
                                    // visit mode, photo rule, minimum minutes after the first
                                    // visit, and minimum minutes after the second. The fourth
                                    // field is read only in validateLettura.
                                    if (mAppalto.obbligo_primo_passaggio != null
                                            && !mAppalto.obbligo_primo_passaggio.isEmpty()) {

                                        String obbligoPrimoPassaggro = mAppalto.obbligo_primo_passaggio;
                                        // Pattern.quote is needed because split takes a regular
                                        // expression, and a bare "*" is a quantifier with nothing
                                        // to repeat.
                                        String[] arrayFirstVisit = obbligoPrimoPassaggro.split(Pattern.quote("*"));
                                        // A rule with any other field count registers nothing, but
                                        // the trailing lettura.save() still runs.
                                        if (arrayFirstVisit.length == 4) {
                                            int hasFirstVisit;
                                            int numberPhoto;
                                            int minutesAfterFirst;
                                            hasFirstVisit = JavaHelper.toInteger(arrayFirstVisit[0]);
                                            numberPhoto = JavaHelper.toInteger(arrayFirstVisit[1]);
                                            // Ints.tryParse returns null for a non-numeric field,
                                            // and unboxing that null into an int throws a
                                            // NullPointerException that this listener does not
                                            // catch.
                                            minutesAfterFirst = Ints.tryParse(arrayFirstVisit[2]);
                                            // Mode 1 allows a single visit. Photo rule 1 demands
                                            // at least one photo before the visit can be stamped.
                                            // On success the record is saved and the pager moves
                                            // on to the next reading.
                                            if (hasFirstVisit == 1) {
                                                if (lettura.Fotos.size() < 1 && numberPhoto == 1) {
                                                    String message = getString(R.string.reading_error_no_photo_visit_registration);
                                                    UIHelper.showWarningAlert(getActivity(), message);
                                                    return;
                                                } else {
                                                    lettura.data_primo_passaggio = timeStampDate;
                                                    lettura.ora_primo_passaggio = timeStampHour;
                                                    mTextViewFirstTimeReading.setText(timeStampDate + " " + timeStampHour);
                                                    mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
                                                    lettura.save();
                                                    ((ReadingActivity) getActivity()).viewPager.setCurrentItem(ReadingContext.currentLetturaIdx + 1);
                                                }
                                            } else if (hasFirstVisit == 2) {
                                                // Mode 2 allows two visits. The first tap stamps the
                                                // first visit; with photo rule 3 it needs at least
                                                // one photo.
                                                if (lettura.data_primo_passaggio == null || lettura.data_primo_passaggio.isEmpty()) {
                                                    if (lettura.Fotos.size() < 1 && numberPhoto == 3) {
                                                        String message = getString(R.string.reading_error_no_photo_visit_registration);
                                                        UIHelper.showWarningAlert(getActivity(), message);
                                                        return;
                                                    } else {
                                                        lettura.data_primo_passaggio = timeStampDate;
                                                        lettura.ora_primo_passaggio = timeStampHour;
                                                        mTextViewFirstTimeReading.setText(timeStampDate + " " + timeStampHour);
                                                        // After the first of two visits the label stays
                                                        // GONE, so the button remains in register mode and
                                                        // the next tap goes to the second-visit branch
                                                        // below.
                                                        mTextViewFirstTimeReading.setVisibility(View.GONE);
                                                        lettura.save();
                                                        ((ReadingActivity) getActivity()).viewPager.setCurrentItem(ReadingContext.currentLetturaIdx + 1);
                                                    }
                                                } else {
                                                    // The gap is the sum of the two helper results, the
                                                    // difference in time of day plus the difference in
                                                    // dates, both in minutes.
                                                    long deltaMinutes = UtilityHelper.differenceMinutesBetweenTimes(lettura.ora_primo_passaggio, timeStampHour) + UtilityHelper
                                                            .differenceMinutesBetweenDates(lettura.data_primo_passaggio, timeStampDate);
                                                    // If the helpers return 30 and 0, a gap of 30 is
                                                    // below a threshold of 60 and the second visit is
                                                    // refused. Otherwise photo rule 3 needs two photos
                                                    // and rule 2 needs one.
                                                    if (deltaMinutes < minutesAfterFirst) {
                                                        String message = getString(R.string.reading_error_delta_time_visit_registration, "" + minutesAfterFirst);
                                                        UIHelper.showWarningAlert(getActivity(), message);
                                                        return;
                                                    } else if (lettura.Fotos.size() < 2 && numberPhoto == 3
                                                            || lettura.Fotos.size() < 1 && numberPhoto == 2) {
                                                        String message = getString(R.string.reading_error_no_photo_visit_registration);
                                                        UIHelper.showWarningAlert(getActivity(), message);
                                                        return;
                                                    } else {
                                                        // The second visit is stored and shown. The label
                                                        // becomes VISIBLE, so the next tap offers to clear
                                                        // it.
                                                        lettura.data_secondo_passaggio = timeStampDate;
                                                        lettura.ora_secondo_passaggio = timeStampHour;
                                                        mTextViewFirstTimeReading.setText(timeStampDate + " " + timeStampHour);
                                                        mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
                                                        lettura.save();
                                                        ((ReadingActivity) getActivity()).viewPager.setCurrentItem(ReadingContext.currentLetturaIdx + 1);
                                                    }
                                                }
                                            }

                                        }
                                    } else {
                                        // Without a visit rule, every tap in register mode stamps
                                        // the first visit directly.
                                        lettura.data_primo_passaggio = timeStampDate;
                                        lettura.ora_primo_passaggio = timeStampHour;
                                        mTextViewFirstTimeReading.setText(timeStampDate + " " + timeStampHour);
                                        mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
                                        lettura.save();
                                        ((ReadingActivity) getActivity()).viewPager.setCurrentItem(ReadingContext.currentLetturaIdx + 1);
                                    }
                                    // This second save runs after every branch that did not return
                                    // early, including the case of a four-field rule with an
                                    // unknown mode.
                                    lettura.save();
                                }
                            });
                    // Tapping No only dismisses the dialog; nothing is recorded.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.std_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            return;
                        }
                    });
                    alertDialog.show();
                } else {
                    // When the repeat rule refuses the passage, the dialog is informational only.
                    // Its neutral button has an empty handler and just closes it.
                    if (warehouseCheck == false && mAppalto.legge_609 == 1) {
                        AlertDialog alertDialog = UtilityHelper.createAlertDialogOk(getActivity(),
                                R.string.alert_first_reading_doing_title,
                                R.string.alert_first_reading_doing_message_not_possible, false, false).show();
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "message", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();

                    }

                }

            } else {
                // Clear branch, reached when a passage is on show. Each confirmed tap clears one
                // stage: the second visit if it is set, otherwise the first.
                AlertDialog alertDialog = UtilityHelper.createAlertDialogOk(getActivity(), R.string.std_alert_error_title,
                        R.string.alert_first_reading_message, true, false).show();
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.std_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Hiding the label puts the button back into register mode. The
                                // cleared fields are not saved here; they reach storage with the
                                // next save of lettura.
                                mTextViewFirstTimeReading.setVisibility(View.GONE);
                                if (lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty()) {
                                    lettura.data_secondo_passaggio = "";
                                    lettura.ora_secondo_passaggio = "";
                                } else if (lettura.data_primo_passaggio != null) {
                                    lettura.data_primo_passaggio = "";
                                    lettura.ora_primo_passaggio = "";
                                }
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.std_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                return;
                            }
                        });
                alertDialog.show();
            }

        }
    };

    /**
     * Closes the host activity directly. Nothing is saved on this path.
     */
    private View.OnClickListener mExitClickListener = v -> getActivity().finish();

    /**
     * Makes setSelected show lettura.alert at most once for this fragment instance.
     */
    private boolean hasShownAlert;

    //endregion

    //region Static and event call back methods

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the lettura-updated action, and only when the "id" extra (0 when
            // absent) matches this record. It then reloads the record and rebuilds the screen in
            // the same order as onCreateView.
            if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction()))
                if (lettura.lettura_id == intent.getIntExtra("id", 0)) {
                    lettura = ReadingsDAO.getLetturaById(lettura.lettura_id);
                    // createContentFragments removes every child fragment, including the customer
                    // details one, so createCustomerDataFragment must run after it to add that
                    // fragment back.
                    createContentFragments();
                    createCustomerDataFragment();
                    initView(mRootView);
                    updateLockScreen();
                }
        }
    };

    /**
     * Parses a dd/MM/yyyy string into a Calendar. It returns null when parsing fails, and callers
     * then see a null date in Calendar.after, which is false.
     */
    private Calendar getDateFromPrecedente(String data_lettura_precedente_ente) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = format.parse(data_lettura_precedente_ente);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        calendar.setTimeInMillis(date.getTime());
        return calendar;
    }

    /**
     * The index goes into the fragment's arguments Bundle, so it is still available when the
     * framework re-creates the fragment.
     */
    public static ReadingContentFragment newInstance(int letturaIdx) {
        ReadingContentFragment fragment = new ReadingContentFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Override and callback methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered through LocalBroadcastManager in onCreate and unregistered in onDestroy, so
        // updates are received for the whole life of the fragment, not only while it is visible.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            // The result goes into the static ReadingContext.config, and createContentFragments
            // reads that static. The sections built are therefore the ones of whichever fragment
            // ran this line most recently. A null config only raises a toast, and no configured
            // sections are built.
            ReadingContext.config = ReadingConfigHelper.findConfig(ReadingContext.letture, letturaIdx);
            if (ReadingContext.config == null) Toast.makeText(getActivity(), R.string.wrn_missing_config_xml, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // XML and I/O errors are reported as alerts. View creation continues with whatever
            // value the config field holds.
            logException(e, UIHelper.MessageTypes.Alert);
        } catch (XmlPullParserException e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_reading_content, container, false);

        if (lettura != null) {
            Log.d("LOG_READING_CONTENT", "Reading to be executed = " + lettura.toString());
        } else {
            Log.d("LOG_READING_CONTENT", "Reading to be executed = NULL");
        }

        // Crea la lista dei fragment per ogni sezione della lettura.
        createContentFragments();
        // Must come after createContentFragments, which removes every child, this one included.
        createCustomerDataFragment();

        // Inizializza la schermata principale
        initView(mRootView);

        // Runs after initView, which loads mAppalto; the time-range and start-time branches of the
        // overlay read that field.
        updateLockScreen();

        mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        // Applies only when calcolo_consumo_terminale is 0. A rilevazione counts as missing limits
        // only when both limits are non-null and either empty or zero. For example, "" and "0"
        // trigger the warning, while null and "0" do not.
        if(mAppalto != null && mAppalto.calcolo_consumo_terminale == 0 && lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0) {
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if(rilevazione != null) 
                        if( ( (rilevazione.limite_minimo != null && rilevazione.limite_minimo.isEmpty()) || (rilevazione.limite_minimo != null && JavaHelper.toInteger(rilevazione.limite_minimo) == 0))
                            && ( (rilevazione.limite_massimo != null && rilevazione.limite_massimo.isEmpty()) || (rilevazione.limite_massimo != null && JavaHelper.toInteger(rilevazione.limite_massimo) == 0))) {
                            // Shown only for the reading ReadingContext reports as current, so
                            // pages built for neighbouring readings stay silent. One warning
                            // appears for each rilevazione that matches.
                            if(ReadingContext.getCurrentLettura() != null && lettura.lettura_id == ReadingContext.getCurrentLettura().lettura_id)
                                UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_warning_missing_limits));
                        }
            }
        }

        UIHelper.forceCloseKeyboard(getActivity());

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void loadFragment() {
        // Child fragments can only be reached while the fragment is attached, so a detached
        // fragment just logs and returns.
        if (isAdded() == false) {
            if (AppContext.mainActivity != null) {
                Log.d("LOG_READING_CONTENT","loadFragment IS ADDED FALSE ");
            }

            return;
        }

        // Passes the reload on to every child of type ReadingBaseFragment. validateLettura also
        // calls it after clearing anomalous values, so that the children show the emptied fields.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        for (Fragment childFragment : childFragments) {
            if (childFragment instanceof ReadingBaseFragment) {
                ((ReadingBaseFragment) childFragment).loadFragment();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("LOG_READING_CONTENT","LALLA onActivityResult");
        // Each request code resumes the save chain at the step after the activity that returned. A
        // result other than RESULT_OK stops the chain. Unknown codes go to the children.
        switch (requestCode) {
            case AppConsts.ActivityRequestTypes.REQ_GEOLOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    // The map's chosen point (0 for any missing extra) is remembered in
                    // AppContext.lastManualCoordinates, so that checkCoordinates can offer to
                    // reuse it for the next reading.
                    AppContext.lastManualCoordinates = new LatLng(data.getDoubleExtra("target_lat", 0), data
                            .getDoubleExtra("target_long", 0));
                    // Accuracy "0" marks manual coordinates. The chain then resumes at the
                    // distance check and does not pass through checkCoordinates again.
                    lettura.accuracy = "0";
                    lettura.coordinate_manuali = 1;
                    lettura.latitudine = String.valueOf(AppContext.lastManualCoordinates.latitude);
                    lettura.longitudine = String.valueOf(AppContext.lastManualCoordinates.longitude);
                    lettura.save();
                    checkDistanzaDaPrecedente();
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PRINTER:
                if (resultCode == Activity.RESULT_OK) {
                    // The printer returning OK leads to the same step checkMatricolaNuova takes
                    // when there is nothing to print.
                    checkAlertAppalto();
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_SUMMARY: //RESULT FROM SUMMARY
                if (resultCode == Activity.RESULT_OK) {
                    // The summary screen returning OK leads on to the signature capture.
                    sign();
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_SIGNATURE:
                if (resultCode == Activity.RESULT_OK) {
                    String signaturePath = data.getStringExtra("filePath");
                    // A signature file that is missing, or 5120 bytes or smaller, is rejected. The
                    // user is asked to sign again, and the chain stops until a new signature
                    // arrives.
                    if (!UtilityHelper.checkExistsFile(getActivityFrag(), signaturePath)
                            || UtilityHelper.getSizeFile(getActivityFrag(), signaturePath) <= 5120L) {
                        UIHelper.showMessage(getActivityFrag(), getResources().getString(R.string.alert_signature_redo_title),
                                getResources().getString(R.string.alert_signature_redo_text));
                        break;
                    }
                    // One LetturaFirma row per accepted signature. readingContentBtnLockClick
                    // deletes it together with the file when the reading is unlocked.
                    LetturaFirma firma = new LetturaFirma();
                    firma.lettura_id = lettura.lettura_id;
                    firma.nome_file = data.getStringExtra("fileName");
                    firma.percorso_file = data.getStringExtra("filePath");
                    firma.save();
                    Log.d("GEA_LOG_DEBUG", "signature saved, path " + firma.percorso_file + " and name= " + firma.nome_file);

                    continueSaveLettura();
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PUNTO_PRESA_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    // After the supply-point editor returns, the same check runs again and either
                    // opens the next editor or moves on to the signature.
                    checkForCensimentoPreseEdit();

                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PUNTO_EROGAZIONE_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    checkForCensimentoPreseEdit();
                }
                break;
            default:
                // Results for codes not handled above are forwarded to every non-null child
                // fragment.
                if (getChildFragmentManager() != null) {
                    List<Fragment> childFragments = getChildFragmentManager().getFragments();
                    if (childFragments != null) {
                        for (Fragment childFragment : childFragments) {
                            if (childFragment != null) {
                                childFragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
                break;
        }
    }

    protected void setSelected() {
        // Shows the reading's alert text once, and only while the state is ASS or CAR.
        if(!hasShownAlert && lettura != null && !JavaHelper.isNullOrEmpty(lettura.alert) && ("ASS".equals(lettura.stato) || "CAR".equals(lettura.stato))) {
            hasShownAlert = true;
            UIHelper.showWarningAlert(getActivity(), lettura.alert);
        }
    }

    //endregion

    //region Private methods

    private void updateLockScreen() {
        // Sets up the overlay from the first of these that holds: the reading is done (LET), the
        // contract's time range is hard and today is outside it, a start time is required and not
        // yet stamped, or an unlock code is set and not yet matched. Otherwise the overlay is
        // hidden. Any exception becomes a toast.
        Log.d("LOG_READING_CONTENT",lettura.matricola + " updateLockScreen start "+System.currentTimeMillis());
        try{
            View mainpnlLock = mRootView.findViewById(R.id.readingMainLockScreenContainer);

            final TextView readingLockTitle = (TextView) mainpnlLock.findViewById(R.id.readingLockTitle);
            TextView readingLockConsumption = (TextView) mainpnlLock.findViewById(R.id.readingLockConsumption);
            TextView readingLockStatus = (TextView) mainpnlLock.findViewById(R.id.readingLockStatus);
            TextView readingLockUnlockMessage = (TextView) mainpnlLock.findViewById(R.id.readingLockUnlockMessage);

            ImageButton unlockButton = (ImageButton) mainpnlLock.findViewById(R.id.readingContentBtnLock);

                // A finished reading is covered by an overlay that shows the consumption and
                // offers an unlock button.
                if ("LET".equals(lettura.stato)) {
                    // LETTURA GESTIONE CONSUMO LETTURA TOTALE
                    mainpnlLock.setVisibility(View.VISIBLE);
                    // ARGB with alpha BB, a semi-transparent black, so the sections stay faintly
                    // visible under the overlay.
                    mainpnlLock.setBackgroundColor(Color.parseColor("#BB000000"));

                    readingLockTitle.setVisibility(View.VISIBLE);
                    readingLockTitle.setText(R.string.text_total_consumption);

                    readingLockConsumption.setVisibility(View.VISIBLE);

                    readingLockStatus.setText(R.string.unlock_screen_info);

                    readingLockUnlockMessage.setVisibility(View.VISIBLE);
                    readingLockUnlockMessage.setText(R.string.unlock_screen);

                    unlockButton.setImageResource(R.drawable.btn_lock);
                    // Tapping the lock button goes to readingContentBtnLockClick, which moves the
                    // reading back to CAR.
                    unlockButton.setOnClickListener(ReadingContentFragment.this::readingContentBtnLockClick);

                    // The label is written once for each rilevazione, so with several meters the
                    // last one decides what is shown.
                    if (lettura != null && lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0) {
                        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                            if (rilevazione != null && rilevazione.lettura != null && rilevazione
                                    .lettura_precedente_ente != null && !rilevazione.lettura.equals("")) {
                                // Values that do not parse count as 0, so an unreadable previous
                                // reading shows the whole current value as consumption.
                                Double c_lettura = Doubles.tryParse(rilevazione.lettura);
                                Double c_lettura_prec = Doubles.tryParse(rilevazione.lettura_precedente_ente);
                                if(c_lettura == null)
                                    c_lettura = 0.0;
                                if(c_lettura_prec == null)
                                    c_lettura_prec = 0.0;
                                // Example: current 1250 and previous 1200 give 50.
                                double consumo = (c_lettura - c_lettura_prec);
                                    // After a rollover, consumption is 10 to the power of the
                                    // digit count, minus the previous reading, plus the current
                                    // one. With 4 digits, previous 9950 and current 30, that is
                                    // 10000 - 9950 + 30 = 80. cifre_nuove is used when it is a
                                    // positive number, otherwise cifre.
                                    if (lettura.flag_giro_contatore > 0) {
                                        double cifre = (lettura.cifre_nuove != null && !lettura.cifre_nuove.equals("") && Integer
                                                .parseInt(lettura.cifre_nuove) > 0) ? Integer.parseInt(lettura.cifre_nuove) : Integer.parseInt(lettura.cifre);
                                        // Integer.parseInt throws on digit fields that are not
                                        // numeric. The outer catch turns that into a toast and
                                        // leaves the overlay only partly set up.
                                        consumo = (int) Math.pow(10, cifre) - c_lettura_prec + c_lettura;

                                    }
                                    // Consumption is written only when mostra_letpre is above 0.
                                    // Otherwise the label keeps its previous text.
                                    if(mAppalto.mostra_letpre > 0) {
                                            // Without decimals the value is cut to an int, so 50.7
                                            // shows as "50".
                                            if(mAppalto != null && mAppalto.flag_richiesti_decimali < 1) //CONSUMO DECIMALI
                                                    readingLockConsumption.setText((int) consumo + "");
                                            else {
                                                    readingLockConsumption.setText(consumo + "");
                                            }
                                    }
                            }else if (rilevazione != null) {
                                    // A rilevazione without a current reading shows the "no
                                    // reading" text instead.
                                    readingLockConsumption.setText(getActivity().getResources().getString(R.string.reading_no_reading));
                            }
                        }
                    }  // CHECK RANGE TEMPORALE

                } else if (mAppalto != null && mAppalto.flag_range_temporale == 2 && !UtilityHelper.todayInRange(lettura.data_inizio, lettura.data_fine)) {
                    // Hard time range (flag 2) outside the allowed dates: the overlay stays with
                    // no click listener, so nothing in this screen can unlock it.
                    mainpnlLock.setVisibility(View.VISIBLE);
                    mainpnlLock.setBackgroundColor(Color.parseColor("#BB000000"));
                    readingLockTitle.setVisibility(View.GONE);
                    readingLockConsumption.setVisibility(View.GONE);

                    readingLockUnlockMessage.setVisibility(View.GONE);
                    unlockButton.setImageResource(R.drawable.btn_lock);
                    unlockButton.setOnClickListener(null);
                    String message;
                    // The message names both ends when data_inizio is set. When only data_fine is
                    // set, the message says the deadline has passed.
                    if (!JavaHelper.isNullOrEmpty(lettura.data_inizio)) {
                            message = "Questo contatore può essere letto soltanto dal " + ReadingHelper.getFormattedDate(lettura.data_inizio);
                            if (!JavaHelper.isNullOrEmpty(lettura.data_fine)) message += " al " + ReadingHelper.getFormattedDate(lettura.data_fine);
                    } else message = "Questo contatore poteva essere letto soltanto fino al " + ReadingHelper.getFormattedDate(lettura.data_fine);
                    readingLockStatus.setText(message);

                    // CHECK ORARIO INIZIO
                }else if(mAppalto != null && mAppalto.flag_ora_inizio > 0 && JavaHelper.isNullOrEmpty(lettura.ora_inizio) && (lettura.modalita_preavviso != 4 ||  (lettura.modalita_preavviso == 4 && !JavaHelper.isNullOrEmpty(lettura.esito_contatto))) ) {
                            // The start-time gate applies when the contract asks for a start time
                            // and none is stamped. With modalita_preavviso 4 it applies only once
                            // esito_contatto is filled. Tapping the clock stamps ora_inizio.
                            mainpnlLock.setVisibility(View.VISIBLE);
                            mainpnlLock.setBackgroundColor(Color.parseColor("#BB000000"));
                            readingLockTitle.setVisibility(View.VISIBLE);
                            readingLockTitle.setText("INIZIO");
                            readingLockConsumption.setVisibility(View.GONE);
                            readingLockStatus.setVisibility(View.GONE);
                            readingLockUnlockMessage.setVisibility(View.VISIBLE);
                            readingLockUnlockMessage.setText("Tocca l’orologio per iniziare l’attività.");
                            unlockButton.setImageResource(R.drawable.ic_timer_white_36dp);
                            unlockButton.setOnClickListener(ReadingContentFragment.this::readingContentBtnLockClick);

                    } else if (!JavaHelper.isNullOrEmpty(lettura.codice_sblocco) && !lettura.codice_sblocco.equals(lettura.codice_sblocco_inserito)) {
                            // The unlock-code gate stays until the entered code equals
                            // codice_sblocco. A null entry never equals a non-empty code.
                            mainpnlLock.setVisibility(View.VISIBLE);
                            mainpnlLock.setBackgroundColor(Color.BLACK);
                            readingLockTitle.setVisibility(View.VISIBLE);
                            readingLockTitle.setText("LETTURA BLOCCATA");
                            readingLockConsumption.setVisibility(View.GONE);
                            readingLockStatus.setVisibility(View.GONE);
                            readingLockUnlockMessage.setVisibility(View.VISIBLE);
                            readingLockUnlockMessage.setText("Inserisci il codice di sblocco per iniziare l’attività.");
                            unlockButton.setOnClickListener(ReadingContentFragment.this::readingContentBtnLockClick);
                    } else {
                        Log.d("LOG_READING_CONTENT",lettura.lettura_id + "updateLockScreen ELSE  "+System.currentTimeMillis());
                        // No gate applies, so the sections are usable.
                        mainpnlLock.setVisibility(View.GONE);
                    }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
        Log.d("LOG_READING_CONTENT",lettura.lettura_id + "updateLockScreen end "+System.currentTimeMillis());

    }

    /**
     * Inizializza i controlli del frammento
     *
     * @param view la vista del frammento padre
     */
    private void initView(View view) {
        // Wires the exit and first-passage buttons and shows the stored passage. Mode 2 shows only
        // the second visit and every other rule shows the first. The label is only ever made
        // visible here, never hidden.
        mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        ImageButton mButtonExit = (ImageButton) view.findViewById(R.id.buttonReadingExit);
        mTextViewFirstTimeReading = (TextView) view.findViewById(R.id.readingContentTextFirstReading);
        ImageButton mButtonFirstTimeReading = (ImageButton) view.findViewById(R.id.readingContentBtnFirstReading);
        mButtonFirstTimeReading.setOnClickListener(mFirstReadingListener);
        mButtonExit.setOnClickListener(mExitClickListener);
        if (mAppalto.obbligo_primo_passaggio != null && !mAppalto.obbligo_primo_passaggio.isEmpty()) {
            String obbligoPrimoPassaggro = mAppalto.obbligo_primo_passaggio;
            String[] arrayFirstVisit = obbligoPrimoPassaggro.split(Pattern.quote("*"));
            // Needs exactly four fields and mode 2. Otherwise the first-visit display below is
            // used.
            if (arrayFirstVisit.length == 4 && JavaHelper.toInteger(arrayFirstVisit[0]) == 2) {
                if (!JavaHelper.isNullOrEmpty(lettura.data_secondo_passaggio)) {
                    mTextViewFirstTimeReading.setText(lettura.data_secondo_passaggio + " " + lettura.ora_secondo_passaggio);
                    mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
                }
            } else {
                if (!JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                    mTextViewFirstTimeReading.setText(lettura.data_primo_passaggio + " " + lettura.ora_primo_passaggio);
                    mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                mTextViewFirstTimeReading.setText(lettura.data_primo_passaggio + " " + lettura.ora_primo_passaggio);
                mTextViewFirstTimeReading.setVisibility(View.VISIBLE);
            }
        }

        // hide_primo_passaggio is tested for null before comparing, and any positive value removes
        // the button.
        if (mAppalto.hide_primo_passaggio != null && mAppalto.hide_primo_passaggio > 0) {
            mButtonFirstTimeReading.setVisibility(View.GONE);
        }

    }

    /**
     * Metodo di click per il bottone che salva e conferma la lettura
     */
    public void readingContentBtnSaveClick(View v) {
        try {
            // checkCoordinates later calls hasGPSProviderEnabled on AppContext.gpsHelper, so one
            // is created here if none exists yet.
            if (AppContext.gpsHelper == null) {
                Log.d("LOG_READING_CONTENT", "GPS HELPER IS NULL");
                AppContext.gpsHelper = new GPSHelper(getContext(), null);
            }
            // Errors anywhere in the synchronous part of the chain end up in the catch below as an
            // alert.
            saveAndConfirmLettura();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

        /**
         * Metodo di click per il bottone che apre e blocca la lettura
         */
        public void readingContentBtnLockClick(View v) {
            try {
                // Handles the single lock button, whose role depends on the gate: stamp the start
                // time, ask for the unlock code, or unlock a finished reading.
                mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                if(mAppalto.flag_ora_inizio > 0 && JavaHelper.isNullOrEmpty(lettura.ora_inizio)) {
                    // The start time is only set in memory here. It is stored the next time
                    // lettura is saved, and the overlay is re-evaluated so that the next gate can
                    // show.
                    lettura.ora_inizio = new SimpleDateFormat("HH:mm:ss").format(new Date());
                    updateLockScreen();
                } else if (!JavaHelper.isNullOrEmpty(lettura.codice_sblocco) && !lettura.codice_sblocco.equals(lettura.codice_sblocco_inserito)) {
                    // The input is prefilled with the last attempt. Every attempt is kept in
                    // codice_sblocco_inserito, whether right or wrong.
                    final EditText v_alert_sblocco = new EditText(getContext());
                    v_alert_sblocco.setText(lettura.codice_sblocco_inserito);
                    new AlertDialog.Builder(getContext()).setTitle(android.R.string.dialog_alert_title)
                            .setMessage("Inserisci il codice di sblocco per continuare.").setView(v_alert_sblocco,
                                    UtilityHelper.dpToPx(30), 0, UtilityHelper.dpToPx(30), 0).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                lettura.codice_sblocco_inserito = v_alert_sblocco.getText().toString();
                                if (lettura.codice_sblocco_inserito.equals(lettura.codice_sblocco)) {
                                    updateLockScreen();
                                } else {
                                    Toast.makeText(getContext(), "Codice di sblocco non corretto.", Toast.LENGTH_SHORT).show();
                                }
                            }).show();
                } else {
                    // When the contract blocks finished readings (flag_blocco_lette) and
                    // lettura_eseguita is "E", unlocking is refused.
                    if(mAppalto.flag_blocco_lette > 0 && lettura.lettura_eseguita != null && lettura.lettura_eseguita.equals("E")) {
                        String message = getString(R.string.reading_error_reading_blocked);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return;
                    }
                    // State CAR reopens the reading, and each child is told to unlock its widgets.
                    changeLetturaStato("CAR");

                    for (Fragment fragment : getChildFragmentManager().getFragments()) {
                        if (fragment instanceof ReadingBaseFragment) {
                            ((ReadingBaseFragment) fragment).letturaUnlocked();
                        }
                    }

                    // Any stored signature is removed, both file and row, so confirming again
                    // requires a new signature.
                    LetturaFirma letturaFirma = new Select().from(LetturaFirma.class).where("lettura_id = ?", lettura.lettura_id).executeSingle();
                    if (letturaFirma != null) {
                        // delete signature
                        new File(letturaFirma.percorso_file).delete();
                        letturaFirma.delete();
                    }
                    // With warehouse tracking, the meter booked as installed by
                    // checkMatricolaNuova is released: data_out cleared and stato emptied, so that
                    // the serial can be used again. The serial comes from the matricola_nuova
                    // activity, falling back to lettura.matricola_nuova.
                    if(mAppalto.flag_magazzino > 0) {
                        String matricola = null;

                        for (ActivityEntity activityEntity : lettura.mActivities) {
                            if (activityEntity.act_name.equals("matricola_nuova")) {
                                matricola = activityEntity.act_value;
                                break;
                            }
                        }

                        if (matricola == null)
                            matricola = lettura.matricola_nuova;

                        Magazzino magazzino = new Select().from(Magazzino.class).where("articolo = ?", "contatore").and("matricola = ?", matricola).executeSingle();
                        if (magazzino != null) {
                            magazzino.data_out = null;
                            magazzino.stato = "";
                            magazzino.save();
                            LogHelper.logMagazzino(magazzino);
                        }
                    }

                    updateLockScreen();
                }
            } catch (Exception ex) {
                logException(ex, UIHelper.MessageTypes.Alert);
            }
        }

    /**
     * Cambia lo stato della lettura e salva
     *
     * @param stato stato della lettura
     */
    private void changeLetturaStato(String stato) {
        // Writes the new state with a UTC timestamp and saves the record straight away.
        lettura.stato = stato;
        lettura.stato_time = JavaHelper.GetUTCDateTimeAsDate();
        lettura.save();
    }

    private Calendar getDate(String date) {
        // Expects year-month-day separated by "-". Missing parts or non-numeric parts throw.
        String[] splitDate = date.split("-");
        int year = Integer.parseInt(splitDate[0]);
        int month = Integer.parseInt(splitDate[1]);
        int day = Integer.parseInt(splitDate[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar months are 0-based, so month 1 becomes index 0. The time of day stays as it is
        // now, because only the date fields are set.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar;
    }

    private boolean checkDate(Calendar now, Calendar check) {
        // HOUR is the 12-hour field, so the AM/PM half and the minutes stay. At 15:20 the check
        // moment becomes 12:20 on the target day. The passed Calendar is modified.
        check.set(Calendar.HOUR, 0);
        return now.before(check);
    }

    /**
     * Instanzia i frammenti figli in base alla configurazione della lettura
     */
    private void createContentFragments() {
        // Rebuilds every section. It does nothing while detached, because the child fragment
        // manager cannot be used then.
        if (isAdded() == false) {
            return;
        }

        // Each removal is a separate committed transaction. The customer details fragment is
        // removed too.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        Log.d("LOG_PERFORMANCE", "START create content frag" + System.currentTimeMillis());

        try {
            // Sections are added to the main container in the config's order, so that order
            // decides their order on screen.
            ReadingConfig config = ReadingContext.config;

            // Se possiamo applicare la configurazione XML crea i frammenti in base al
            // contenuto del file di configurazione.
            if (config != null) {
                for (int i = 0; i < config.views.size(); i++) {
                    ReadingConfigView configView = config.views.get(i);
                    Log.d("LOG_XML", "config i  =" + i + " label= " + configView.Label);
                    // visible609 becomes false only in the mode609 build tested here, for supply
                    // type "A" with modalita_preavviso 4 while today is before data_fine. It hides
                    // most sections; avviso is always kept, and of the photo sections only index 1
                    // is kept.
                    boolean visible609 = true;
                    if (BuildConfig.mode609 == Mode609.A2A) {
                        if (lettura != null && lettura.fornitura != null && lettura.fornitura.equals("A")) {
                            if(lettura.modalita_preavviso == 4) {
                                Calendar now = Calendar.getInstance();
                                // A data_fine that cannot be parsed throws. The catch below then
                                // skips every remaining section and the diagnostics fragment.
                                Calendar data_fine = getDate(lettura.data_fine);
                                boolean check = checkDate(now, data_fine);
                                if (check) {
                                    visible609 = false;
                                }
                            }
                        }
                    }


                    // The type tests form one chain, so each config view creates at most one
                    // section.
                    if (configView instanceof ReadingConfigViewLettura && visible609) {
                        createLetturaFragment((ReadingConfigViewLettura) configView);
                    } else
                    if (configView instanceof ReadingConfigViewSegnalazioni && visible609) {
                        ReadingConfigViewSegnalazioni configViewSegnalazioni = (ReadingConfigViewSegnalazioni) configView;
                        // Views marked IsFVSelect are added only while isVisibleSegnFV allows it.
                        if (configViewSegnalazioni.IsFVSelect) {
                            boolean isVisibleSegn;
                            isVisibleSegn = isVisibleSegnFV();

                            if (isVisibleSegn) {
                                createSegnalazioniFragment((ReadingConfigViewSegnalazioni) configView);
                            }

                        } else {
                            createSegnalazioniFragment((ReadingConfigViewSegnalazioni) configView);
                        }
                    } else
                    if (configView instanceof ReadingConfigViewCensimento && visible609) {
                        createCensimentoFragment((ReadingConfigViewCensimento) configView);
                    } else

                    if (configView instanceof ReadingConfigViewPhoto) {
                        // Photo sections are filtered by visible609 only in that build mode. In
                        // every other mode each photo view is added.
                        if(BuildConfig.mode609 == Mode609.A2A)
                        if (visible609) {
                            createPhotosFragment((ReadingConfigViewPhoto) configView);
                        } else {
                            ReadingConfigViewPhoto configPhoto = (ReadingConfigViewPhoto) configView;
                            if (configPhoto.PhotoIndex == 1) {
                                createPhotosFragment(configPhoto);
                            }
                        }
                        else {
                            createPhotosFragment((ReadingConfigViewPhoto) configView);
                        }
                    } else
                    if (configView instanceof ReadingConfigViewPrinter && visible609) {
                        createPrinterFragment((ReadingConfigViewPrinter) configView);
                    } else
                    if (configView instanceof ReadingConfigViewAct && visible609) {
                        createActFragment((ReadingConfigViewAct) configView);
                    } else
                    if (configView instanceof ReadingConfigViewCheckTag && visible609) {
                        createCheckTagFragment((ReadingConfigViewCheckTag) configView);
                    } else

                    if (configView instanceof ReadingConfigViewAvviso) {
                        // Notice sections do not check visible609.
                        createAvvisoFragment((ReadingConfigViewAvviso) configView);
                    } else
                    if (configView instanceof ReadingConfigViewMagazzino && visible609) {
                        createMagazzinoFragment((ReadingConfigViewMagazzino) configView);
                    } else if (configView instanceof ReadingConfigViewMagazzinoConsumabili && visible609) {
                        createMagazzinoConsumabiliFragment((ReadingConfigViewMagazzinoConsumabili) configView);
                    }
                }
            }

            // A diagnostics fragment is appended after the configured sections when portata names
            // a known Contatore with id above 0.
            if (lettura != null && lettura.portata != null && !lettura.portata.isEmpty()) {
                Log.d("LOG_READING_CONTENT", " create fragment DIAGNOSTIC portata=" + lettura.portata);
                Contatore tempContatore = ReadingsDAO.getCounterMachineByCode(lettura.portata);
                if (tempContatore != null && tempContatore.id > 0) {
                    createDiagnosticFragment();
                }
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Toast);
        }
        Log.d("LOG_PERFORMANCE", "END create content frag" + System.currentTimeMillis());
    }

    /**
     * Instanzia il frammento padre relativo ai dati del cliente
     */
    private void createCustomerDataFragment() {
        // The customer details fragment goes into the top container, separate from the sections
        // list.
        getChildFragmentManager().beginTransaction().add(R.id.readingContentTopContainer, ReadingDetailsFragment.newInstance(letturaIdx)).commit();
    }

    /**
     * Instanzia il frammento figlio relativo alle rilevazioni
     */
    private void createLetturaFragment(ReadingConfigViewLettura configView) {
        // One reading fragment per rilevazione, each given its own index i and the same config
        // view. With no rilevazioni the section adds nothing.
        if (lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0) {

                    for (int i = 0; i < lettura.Rilevazioni.size(); i++) {

                            Log.d("LOG_READING_CONTENT", "createLetturaFragment CREATE FRAGMENT LETTURA id= " + letturaIdx + " rilevazione id =" + i);
                            ReadingContentLetturaFragment frag = ReadingContentLetturaFragment.newInstance(letturaIdx, i, configView);

                            getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
                    }
        }
    }

    private void createSegnalazioniFragment(ReadingConfigViewSegnalazioni configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT segnalazioni ");
        // Each section fragment receives letturaIdx and its config view, and is committed in its
        // own transaction into the main container.
        ReadingContentSegnalazioneFragment readingContentSegnalazioneFragment = ReadingContentSegnalazioneFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, readingContentSegnalazioneFragment).commit();
    }

    private void createCensimentoFragment(ReadingConfigViewCensimento configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT censimento ");
        ReadingContentCensimentoFragment frag = ReadingContentCensimentoFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createActFragment(ReadingConfigViewAct configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT attività ");
        ReadingActContentFragment frag = ReadingActContentFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createAvvisoFragment(ReadingConfigViewAvviso configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT avviso ");
        ReadingContentAvvisoFragment frag = ReadingContentAvvisoFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createMagazzinoFragment(ReadingConfigViewMagazzino configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT magazzino ");
        ReadingContentMagazzinoFragment frag = ReadingContentMagazzinoFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createMagazzinoConsumabiliFragment(ReadingConfigViewMagazzinoConsumabili configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT magazzino consumabili ");
        ReadingContentMagazzinoConsumabiliFragment frag = ReadingContentMagazzinoConsumabiliFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createDiagnosticFragment() {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT createDiagnosticFragment ");
        // The diagnostics fragment takes only the reading index, since no config view describes
        // it.
        ReadingDiagnosticaFragment frag = ReadingDiagnosticaFragment.newInstance(letturaIdx);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();

    }

    private void createPhotosFragment(ReadingConfigViewPhoto configView) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT photo ");
        ReadingContentPhotoFragment frag = ReadingContentPhotoFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createPrinterFragment(ReadingConfigViewPrinter configView) {
        ReadingContentPrinterFragment frag = ReadingContentPrinterFragment.newInstance(letturaIdx, configView);
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, frag).commit();
    }

    private void createCheckTagFragment(ReadingConfigViewCheckTag configView) {
        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, ReadingTagCheckFragment.newInstance(letturaIdx, configView)).commit();
    }

    /**
     * Richiede ai frammenti figli di salvare
     *
     * @return true se TUTTI i salvataggi sono andati a buon fine
     * false se ALMENO UN salvataggio NON è andato a buon fine
     */
    public boolean saveLettura() {
        try {
            // Asks every ReadingBaseFragment child to save before persisting lettura. This order
            // lets the record that ReadingsDAO writes include the children's changes.
            if (getActivity() != null && isAdded()) {
                List<Fragment> childFragments = getChildFragmentManager().getFragments();
                for (Fragment childFragment : childFragments) {
                    if (childFragment instanceof ReadingBaseFragment) {
                        ((ReadingBaseFragment) childFragment).saveCurrentFragment();
                    }
                }
                ReadingsDAO.saveLettura(lettura);
                return true;
            } else {
                if (getActivity() != null) {
                    Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
                } else if (AppContext.mainActivity != null) {
                    Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
                }
                // A detached fragment reports failure, and the save chain in
                // proceedToSaveAndConfirmLettura stops there.
                return false;
             }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
            return false;
        }

    }

    @Override
    public boolean hasModifiedData() {
        // Returns true as soon as one child reports unsaved changes. A detached fragment reports
        // false.
        if (getActivity() != null && isAdded()) {
            List<Fragment> childFragments = getChildFragmentManager().getFragments();
            if (childFragments != null) {
                for (Fragment childFragment : childFragments) {
                    if (childFragment != null) {
                        if (childFragment instanceof ReadingBaseFragment) {
                            boolean hasModified = ((ReadingBaseFragment) childFragment).hasModifiedData();
                            if (hasModified == true) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            if (getActivity() != null) {
                Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
            } else if (AppContext.mainActivity != null) {
                Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
            }
            return false;
        }

    }

    private boolean chiusoDaNonLeggere(Lettura lettura, Appalto appalto) {
        // A meter is "closed and not to be read" only when stato_contatore is "C" and the contract
        // enables flag_chiusi_da_non_leggere.
        boolean chiuso = !JavaHelper.isNullOrEmpty(lettura.stato_contatore) && lettura.stato_contatore.equals("C");
        boolean daNonLeggere = appalto != null && appalto.flag_chiusi_da_non_leggere > 0;
        return chiuso && daNonLeggere;
    }

    private boolean ignoraBypassChiusiDaNonLeggere(String segnCod, String companyID) {
        // An empty code never ignores the bypass. Otherwise the segnalazione's flag_ignora_chiuso
        // decides.
        if(JavaHelper.isNullOrEmpty(segnCod)) return false;
        Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(segnCod
                , companyID);
        return (segnalazione.flag_ignora_chiuso > 0);
    }

    private List<Segnalazione> hasSegnalazioneLetturaFacoltativa() {
        // Turns the reading into the flags the optional-reading query expects: one of
        // reading/non-reading, and one of accessible A/N/P taken from acc_nuova when set, else
        // acc. For example, a value entered with acc "N" gives (1, 0, -1, 0, 1, 0).
        boolean letturaHasValue = ReadingHelper.letturaHasValue(lettura);
        int flag_lettura = 0;
        int flag_non_lettura = 0;
        if (letturaHasValue) flag_lettura = 1;
        else flag_non_lettura = 1;

        String acc = "";
        if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) acc = lettura.acc_nuova;
        else acc = lettura.acc;
        if (acc == null) acc = "";

        int flag_acc_a = 0;
        int flag_acc_n = 0;
        int flag_acc_p = 0;

        if (acc.equals("A")) flag_acc_a = 1;
        if (acc.equals("N")) flag_acc_n = 1;
        if (acc.equals("P")) flag_acc_p = 1;
        return ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id,
                lettura.fornitura,
                flag_lettura, flag_non_lettura, -1,
                flag_acc_a, flag_acc_n, flag_acc_p
        );
    }

    /**
     * Richiede ai frammenti figli di eseguire la validazione dei dati
     *
     * @return true se la validazione è andata a buon fine
     * false se la validazione NON è andata a buon fine
     */
    private boolean validateLettura() {
        // Runs the checks in a fixed order. The first failure shows its own warning and returns
        // false, and any exception is shown as an alert and also counts as failure.
        boolean isValid = true;
        try {
            mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

            // Controlla se il contatore prevede un segnalazione di chiuso da non leggere
            if (chiusoDaNonLeggere(lettura, mAppalto)) {
                // For a closed meter that is not to be read, a segnalazione is mandatory. If none
                // of segn1..segn3 has flag_ignora_chiuso, validation passes here and every later
                // check is skipped.
                Log.d("LOG_READING_CONTENT","flag_chiusi_da_non_leggere");
                boolean ignore = ignoraBypassChiusiDaNonLeggere(lettura.segn1, mAppalto.ente_id + "");
                ignore = ignore || ignoraBypassChiusiDaNonLeggere(lettura.segn2, mAppalto.ente_id + "");
                ignore = ignore || ignoraBypassChiusiDaNonLeggere(lettura.segn3, mAppalto.ente_id + "");
                if (lettura.hasNoSegnalazione()) {
                    Log.d("LOG_READING_CONTENT","flag_chiusi_da_non_leggere missing segn");

                    String message = getString(R.string.reading_error_closed_segn);
                    UIHelper.showWarningAlert(getActivity(),message);
                    return false;
                }
                else if (!ignore) {
                    return true;
                }
            }

            // RICHIEDI VALIDAZIONE DATI AI CHILD FRAGMENTS
            for (Fragment childFragment : getChildFragmentManager().getFragments()) {
                if (childFragment instanceof ReadingBaseFragment) {
                    // The census section is not validated when the meter was not found (not_found
                    // above 0).
                    if ((childFragment instanceof ReadingContentCensimentoFragment)
                            && lettura.not_found > 0) continue;

                    // The first child that fails its own validation stops the chain. Each child
                    // shows its own message.
                    boolean isValid_ = ((ReadingBaseFragment) childFragment).validateData();
                    if (isValid_ == false) {
                        return false;
                    }
                }
            }

            // The first report flagged to alert fails validation. Its message depends on whether
            // it lacks a reading or lacks a required form.
            List<ReportResponse> listReportResponse = ReadingHelper.letturaHasReportsAlert(lettura);
            for (ReportResponse reportResponse : listReportResponse) {
                if (reportResponse.mReportHasToAlert) {
                    if (reportResponse.mReportHasToBePopulated) {
                        UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.alert_report_has_to_have_reading)
                                + reportResponse.mReportType);

                    } else {
                        UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.alert_report_has_to_bniform)
                                + reportResponse.mReportType);
                    }
                    return false;
                }

            }

            Log.d("LOG_READING_CONTENT", "VALIDATING.... APPALTO = " + mAppalto.toString());

            // Hourly-band rilevazioni must add up to their totaliser; see checkRilevazioniGroups.
            if (checkRilevazioniGroups() == false) return false;

             if (mAppalto != null) {
                // A segnalazione becomes mandatory when a value is entered and
                // flag_segn_su_lettura is 1, or when no value is entered and
                // flag_segn_su_non_lettura is 1. The message depends only on flag_segn_su_lettura.
                if ((mAppalto.flag_segn_su_lettura == 1 && ReadingHelper.letturaHasValue(lettura)) ||
                        (mAppalto.flag_segn_su_non_lettura == 1 && !ReadingHelper.letturaHasValue(lettura))) {
                    if (lettura.hasNoSegnalazione()) {

                        String message = getString(mAppalto.flag_segn_su_lettura == 1 ? R.string.reading_error_anomaly_null_segn : R.string.reading_error_no_segn);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE SUPERATA ");

                if (mAppalto.obbligo_primo_passaggio != null && !mAppalto.obbligo_primo_passaggio.isEmpty()) {
                    String obbligoPrimoPassaggro = mAppalto.obbligo_primo_passaggio;
                    // The same four-field rule as in the passage button. Here the fourth field,
                    // the minutes after the second visit, is read too.
                    String[] arrayFirstVisit = obbligoPrimoPassaggro.split(Pattern.quote("*"));
                    if(arrayFirstVisit.length == 4) {
                        int hasFirstVisit;
                        int numberPhoto;
                        int minutesAfterFirst;
                        int minutesAfterSecond;
                        // Same four-field format as in mFirstReadingListener. An empty or
                        // non-numeric mode or photo rule counts as 0; a non-numeric minutes field
                        // makes the unboxing throw, and the outer catch turns that into a failed
                        // validation. The passage checks run only when cartolina > 0.
                        hasFirstVisit = JavaHelper.toInteger(arrayFirstVisit[0]);
                        numberPhoto = JavaHelper.toInteger(arrayFirstVisit[1]);
                        minutesAfterFirst = Ints.tryParse(arrayFirstVisit[2]);
                        minutesAfterSecond = Ints.tryParse(arrayFirstVisit[3]);
                        // Mode 1: with cartolina above 0, the first visit must be stamped. The
                        // first rilevazione's reading time must then be at least minutesAfterFirst
                        // after it, and photo rule 1 needs at least two photos.
                        if (hasFirstVisit == 1) {
                            if ((lettura.data_primo_passaggio == null || lettura.data_primo_passaggio.isEmpty()) && lettura.cartolina > 0) {
                                String message = getString(R.string.reading_error_no_first_visit);
                                UIHelper.showWarningAlert(getActivity(), message);
                                return false;
                            } else if ((lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty()) && lettura.cartolina > 0) {
                                // Uses the first rilevazione's ora_lettura. With no rilevazioni,
                                // get(0) throws and the catch fails validation.
                                long deltaMinutes = UtilityHelper
                                        .differenceMinutesBetweenTimes(lettura.ora_primo_passaggio, lettura.Rilevazioni.get(0).ora_lettura) +
                                        UtilityHelper.differenceMinutesBetweenDatesCustom(lettura.data_primo_passaggio, lettura.data_lettura);

                                if (deltaMinutes < minutesAfterFirst) {
                                    String message = getString(R.string.reading_error_delta_time_visit, minutesAfterFirst + "");
                                    UIHelper.showWarningAlert(getActivity(), message);
                                    return false;
                                } else if (lettura.Fotos.size() < 2 && numberPhoto == 1) {
                                    String message = getString(R.string.reading_error_no_photo_visit, numberPhoto + 1, numberPhoto);
                                    UIHelper.showWarningAlert(getActivity(), message);
                                    return false;
                                }

                            }
                        } else if (hasFirstVisit == 2) {
                            // Mode 2 mirrors mode 1 with the second visit and minutesAfterSecond.
                            // Photo rule 3 needs three photos and rule 2 needs two.
                            if ((lettura.data_secondo_passaggio == null || lettura.data_secondo_passaggio.isEmpty()) && lettura.cartolina > 0) {
                                String message = getString(R.string.reading_error_no_second_visit);
                                UIHelper.showWarningAlert(getActivity(), message);
                                return false;
                            } else if ((lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty()) && lettura.cartolina > 0) {
                                long deltaMinutes = UtilityHelper
                                        .differenceMinutesBetweenTimes(lettura.ora_secondo_passaggio, lettura.Rilevazioni.get(0).ora_lettura) +
                                        UtilityHelper.differenceMinutesBetweenDatesCustom(lettura.data_secondo_passaggio, lettura.data_lettura);
                                if (deltaMinutes < minutesAfterSecond) {
                                    String message = getString(R.string.reading_error_delta_time_visit, minutesAfterSecond + "");
                                    UIHelper.showWarningAlert(getActivity(), message);
                                    return false;
                                } else if (lettura.Fotos.size() < 3 && numberPhoto == 3) {
                                    String message = getString(R.string.reading_error_no_photo_visit, numberPhoto + "", "2");
                                    UIHelper.showWarningAlert(getActivity(), message);
                                    return false;
                                } else if (lettura.Fotos.size() < 2 && numberPhoto == 2) {
                                    String message = getString(R.string.reading_error_no_photo_visit, numberPhoto + "", "1");
                                    UIHelper.showWarningAlert(getActivity(), message);
                                    return false;
                                }

                            }
                        }
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK OBBLIGO PRIMO PASS PER CARTOLINA SUPERATA");

                // Values of -1 or below turn off the anomaly retry rule.
                if (mAppalto.num_retry_lettura_anomala > -1) {
                    boolean hasAnomaly = false;
                    for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                        // Flags N, I, B and A count as anomalous; L and any other value do not.
                        if ("N".equalsIgnoreCase(rilevazione.flag) || "I".equalsIgnoreCase(rilevazione.flag) || "B".equalsIgnoreCase(rilevazione.flag) || "A".equalsIgnoreCase(rilevazione.flag)) {
                            hasAnomaly = true;
                            break;
                        }
                    }
                    // While retries remain, an anomalous reading is wiped so that it has to be
                    // entered again. With a limit of 1, the first attempt is cleared and the
                    // counter is set to 1; on the next attempt 1 < 1 is false, so the same values
                    // pass. A limit of 0 never clears.
                    if (hasAnomaly && lettura.retry_lettura_anomala < mAppalto.num_retry_lettura_anomala) {
                        String message = getString(R.string.reading_error_anomaly_retry);
                        UIHelper.showWarningAlert(getActivity(), message);
                        // Every rilevazione is emptied and saved, not only the anomalous one.
                        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                            rilevazione.lettura = "";
                            rilevazione.save();
                        }
                        lettura.retry_lettura_anomala++;
                        lettura.save();
                        // Reloads the children so that the emptied fields appear before the user
                        // tries again.
                        loadFragment();
                        return false;
                    }
                }

                if (mAppalto.obbligo_segn_su_consumo_anomalo == 1) {
                    boolean hasAnomaly = false;
                    for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                        // With obbligo_segn_su_consumo_alto at 1, any flag other than L counts,
                        // even an empty one. At 0 only "I" counts. Other values never count.
                        if (!"L".equalsIgnoreCase(rilevazione.flag) && ((mAppalto.obbligo_segn_su_consumo_alto == 0 && "I".equalsIgnoreCase(rilevazione.flag)) || mAppalto.obbligo_segn_su_consumo_alto == 1)) {
                            hasAnomaly = true;
                            break;
                        }
                    }
                    if (hasAnomaly) {
                        if (lettura.hasNoSegnalazione()) {
                            String message = getString(R.string.reading_error_anomaly_segn);
                            UIHelper.showWarningAlert(getActivity(), message);
                            return false;
                        }
                    }
                }


                if (mAppalto.obbligo_segn_su_consumo_nullo == 1) {
                    boolean hasAnomaly = false;
                    for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                        // A null consumption (flag N) requires a segnalazione.
                        if ("N".equalsIgnoreCase(rilevazione.flag)) {
                            hasAnomaly = true;
                            break;
                        }
                    }
                    if (hasAnomaly) {
                        if (lettura.hasNoSegnalazione()) {
                            String message = getString(R.string.reading_error_anomaly_null_segn);
                            UIHelper.showWarningAlert(getActivity(), message);
                            return false;

                        }
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE CONS ANOMALO SUPERATA");

                if (mAppalto.obbligo_due_foto > 0) {
                    Log.d("LOG_READING_CONTENT", "Obbligo numero foto " + mAppalto.obbligo_due_foto);
                    // Minimum number of photos for the contract.
                    if (mAppalto.obbligo_due_foto > ReadingHelper.getPhotoTotal(getActivity(), lettura)) {
                        String message = getString(R.string.reading_error_no_photo);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE NUMERO FOTO APPALTO SUPERATA");
                if (mAppalto.obbligo_foto_cambio_acc > 0) {
                    Log.d("LOG_READING_CONTENT", "Obbligo numero foto " + mAppalto.obbligo_foto_cambio_acc);
                    // A changed accessibility (acc_nuova set and different from acc) requires at
                    // least obbligo_foto_cambio_acc photos.
                    if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty() && !lettura.acc.equals(lettura.acc_nuova) && mAppalto.obbligo_foto_cambio_acc > ReadingHelper.getPhotoTotal(getActivity(), lettura)) {
                        String message = getString(R.string.reading_error_no_photo_cambio_acc);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK OBBLIGO FOTO CAMBIO ACCESSIBILITÀ SUPERATA");
                if (mAppalto.obbligo_foto_su_AccNoLett == 1) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su Accessibili non letti " );

                    // An accessible meter, by old or new accessibility, that was not read ("N" or
                    // "0") must have a photo.
                    if (("A".equalsIgnoreCase(lettura.acc) && ("N".equals(lettura.lettura_eseguita) || "0".equals(lettura.lettura_eseguita))) ||
                            "A".equalsIgnoreCase(lettura.acc_nuova) && ("N".equals(lettura.lettura_eseguita) || "0".equals(lettura.lettura_eseguita)) ){
                        if (!ReadingHelper.letturaHasPhoto(getActivity(), lettura, mAppalto)) {
                            String message = getString(R.string.reading_error_no_photo);
                                UIHelper.showWarningAlert(getActivity(), message);
                                return false;
                            }

                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK OBBL FOTO SU ACC NON LET SUPERATA ");

                // A finished reading ("E") whose flag_lettura matches a per-flag photo obligation
                // must have a photo.
                if ("E".equals(lettura.lettura_eseguita) && ((mAppalto.obbligo_foto_su_A == 1 && "A".equals(lettura.flag_lettura)) || (mAppalto.obbligo_foto_su_B == 1 && "B".equals(lettura.flag_lettura)) ||
                         (mAppalto.obbligo_foto_su_N == 1 && "N".equals(lettura.flag_lettura)) || (mAppalto.obbligo_foto_su_I == 1 && "I".equals(lettura.flag_lettura)) ||
                        (mAppalto.obbligo_foto_su_L == 1 && "L".equals(lettura.flag_lettura)))) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su flag cconsumi " );
                    if (!ReadingHelper.letturaHasPhoto(getActivity(), lettura, mAppalto)) {
                        String message = getString(R.string.reading_error_no_photo);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    } else if(lettura.portata != null && !lettura.portata.isEmpty()) {
                        Log.d("LOG_READING_CONTENT", "Obbligo foto su flag DIAGN CON PORTATA= " + lettura.portata);
                        Contatore mCounterMachine = ReadingsDAO.getCounterMachineByCode(lettura.portata);
                        // On this path the photo count must exceed the meter type's foto value.
                        // With foto 2, two photos fail and three pass.
                        if (mCounterMachine != null && mCounterMachine.foto >= ReadingHelper.getPhotoTotal(getActivity(), lettura)) {
                            String message = getString(R.string.reading_error_no_photo);
                            UIHelper.showWarningAlert(getActivity(), message);
                            return false;
                        }
                    }

                }

                Log.d("LOG_READING_CONTENT", "CHECK LETTURA ESEGUITA SUPERATA ");

                // Repeats the minimum-photo check of obbligo_due_foto.
                if (mAppalto != null && mAppalto.obbligo_due_foto > 0
                        && ReadingHelper.getPhotoTotal(getActivity(), lettura) < mAppalto.obbligo_due_foto) {
                    String message = getString(R.string.reading_error_no_photo);
                    UIHelper.showWarningAlert(getActivity(), message);
                    return false;
                }
                if (lettura.portata != null && !lettura.portata.isEmpty()) {
                    Contatore mCounterMachine = ReadingsDAO.getCounterMachineByCode(lettura.portata);
                    // Here the photo count only has to reach the meter type's foto value; it does
                    // not have to exceed it.
                    if (mCounterMachine != null && ReadingHelper.getPhotoTotal(getActivity(), lettura) < mCounterMachine.foto) {
                        String message = getString(R.string.reading_error_no_photo);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    }
                }

                // Cartolina 1 requires a photo when obbligo_foto_su_C is set.
                if (mAppalto.obbligo_foto_su_C == 1 && lettura.cartolina == 1) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su cartoline " );
                    if (!ReadingHelper.letturaHasPhoto(getActivity(), lettura, mAppalto)) {
                        String message = getString(R.string.reading_error_no_photo);
                        UIHelper.showWarningAlert(getActivity(), message);
                        return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK OBBL FOTO CARTOLINA SUPERATA ");

                // Unread ("N") readings without a cartolina require a photo when obbligo_foto_su_N
                // is set.
                if (mAppalto.obbligo_foto_su_N == 1 && "N".equals(lettura.lettura_eseguita) && lettura.cartolina == 0) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su non acc non letti senza cartolina");
                    if(!ReadingHelper.letturaHasPhoto(getActivity(), lettura, mAppalto)) {
                            String message = getString(R.string.reading_error_no_photo);
                            UIHelper.showWarningAlert(getActivity(), message);
                            return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK  NON ACC NON LETTI SENZA CARTOLIN SUPERATA ");

                // Counts rilevazioni whose type code is Cr or Ct. The photo total must be strictly
                // greater, so two such rilevazioni need three photos.
                int counterPhotoCorr = 0;
                for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                    TipoRilevazione tipo = ReadingDataCache.getTipoRilevazioneById(rilevazione.tipo_rilevazione);
                    if(tipo != null && !JavaHelper.isNullOrEmpty(tipo.tipo_rilevazione) && (tipo.tipo_rilevazione.equalsIgnoreCase("Cr")  || tipo.tipo_rilevazione.equalsIgnoreCase("Ct")) ) {
                        counterPhotoCorr++;
                    }
                }
                if(counterPhotoCorr > 0 && ReadingHelper.getPhotoTotal(getActivity(), lettura) <= counterPhotoCorr) {
                    UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_error_no_photo));
                    return false;
                }

                // Each segnalazione may demand a minimum number of photos. segn1 to segn3 are
                // checked in order.
                if (lettura.segn1 != null) {
                    if (!checkFotoBySegnalazioneCode(lettura.segn1, mAppalto.ente_id + "")) {
                        return false;
                    }
                }

                if (lettura.segn2 != null) {
                    if (!checkFotoBySegnalazioneCode(lettura.segn2, mAppalto.ente_id + "")) {
                        return false;
                    }
                }

                if (lettura.segn3 != null) {
                    if (!checkFotoBySegnalazioneCode(lettura.segn3, mAppalto.ente_id + "")) {
                        return false;
                    }
                }
                // Contracts that require manual coordinates fail until both manual latitude and
                // longitude are filled.
                if(mAppalto.obbligo_coordinate_manuali > 0) {
                    if (JavaHelper.isNullOrEmpty(lettura.manual_latitude) || JavaHelper.isNullOrEmpty(lettura.manual_longitude)) {
                        UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_error_no_manual_coordinates));
                        return false;
                    }
                }
            }
            List<Segnalazione> letturaFacoltativa = hasSegnalazioneLetturaFacoltativa();

            // With legge_609 at 1, modalita_preavviso other than 4 hands the final answer to
            // checkValidatePreavvisi.
            if ((mAppalto.legge_609 == 1)) {

                if(lettura.modalita_preavviso != 4) {
                    return checkValidatePreavvisi(letturaFacoltativa);
                } else {
                    Calendar now = Calendar.getInstance();
                    // getDateWithHour builds the day from data_fine. The hour and minute it takes
                    // from esito_contatto are then zeroed below.
                    Calendar dateCheck = getDateWithHour(lettura.data_fine, lettura.esito_contatto);
                    // After zeroing, only the day of data_fine matters: the check covers
                    // everything before midnight at its start.
                    dateCheck.set(Calendar.HOUR_OF_DAY, 0);
                    dateCheck.set(Calendar.MINUTE, 0);
                    dateCheck.set(Calendar.SECOND, 0);
                    dateCheck.set(Calendar.MILLISECOND, 0);

                    if (now.before(dateCheck)) {
                        // Before that day, when optional-reading segnalazioni exist, segn1 must be
                        // one of them. Otherwise validation fails without showing a message.
                        if(letturaFacoltativa != null && letturaFacoltativa.size() > 0) {
                            boolean check = false;
                            for (Segnalazione segnalazione : letturaFacoltativa) {
                                if (segnalazione.codice.equals(lettura.segn1)) {
                                    check = true;
                                }
                            }
                            if (!check) return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
            return false;
        }

        return isValid;
    }

    private boolean isVisibleSegnFV() throws ParseException {
        // No esito_contatto means the optional-reading segnalazione section is always shown.
        if (lettura.esito_contatto != null && !lettura.esito_contatto.trim().isEmpty()) {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat formatEsitoContatto = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
            Date parsedEsitoContatto = formatEsitoContatto.parse(lettura.esito_contatto);
            Calendar dateCheck = Calendar.getInstance();
            // The window ends at whichever comes first: 48 hours after the contact outcome, or the
            // start of data_fine. For example, an outcome at 10:00 with data_fine three days later
            // keeps the section until 10:00 two days after the outcome. The cast keeps the sum in
            // long arithmetic.
            dateCheck.setTimeInMillis(parsedEsitoContatto.getTime() + (long)48 * 1000 * 60 * 60);

            // Parse errors in either date go up to createContentFragments, whose catch stops
            // building sections.
            SimpleDateFormat formatDataFine = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDataFine = formatDataFine.parse(lettura.data_fine);
            Calendar dataFine = Calendar.getInstance();
            dataFine.setTimeInMillis(parsedDataFine.getTime());
            dataFine.set(Calendar.HOUR_OF_DAY, 0);
            dataFine.set(Calendar.MINUTE, 0);
            dataFine.set(Calendar.SECOND, 0);
            dataFine.set(Calendar.MILLISECOND, 0);
            if (dateCheck.before(dataFine)) {
                if (now.before(dataFine)) {
                    return true;
                }
            } else {
                if (now.before(dateCheck)) {
                    return true;
                }
            }

            return false;

        } else return true;
    }

    private boolean checkValidatePreavvisi(List<Segnalazione> letturaFacoltativa) {
        // An accessible meter (acc "A" or empty) may not carry the optional-reading segnalazione
        // as segn1.
        if(("A".equals(lettura.acc) || JavaHelper.isNullOrEmpty(lettura.acc))  && letturaFacoltativa != null && letturaFacoltativa.size() > 0) {
            boolean check = false;
            for (Segnalazione segnalazione : letturaFacoltativa) {
                if (segnalazione.codice.equals(lettura.segn1)) {
                    check = true;
                }
            }
            if(check == true) {
                UIHelper.showMessage(getActivityFrag(), "Avviso","Se il contatore è accessibile non può essere usata la segnalazione lettura facoltativa.");
                return false;
            }
        }

        // Without advance notice (modalita_preavviso 0), nothing else is checked.
        if (lettura.modalita_preavviso == 0) return true;
        // A meter that is not accessible may be read only from data_fine onward. The message shows
        // that date in the device's date format.
        if (!"A".equals(lettura.acc) && !JavaHelper.isNullOrEmpty(lettura.acc)) {
            Calendar now = Calendar.getInstance();
            Calendar dateCheck = getDate(lettura.data_fine);
            // HOUR is the 12-hour field, so the limit keeps the current AM/PM half. Minutes and
            // smaller fields are zeroed.
            dateCheck.set(Calendar.HOUR, 0);
            dateCheck.set(Calendar.MINUTE, 0);
            dateCheck.set(Calendar.SECOND, 0);
            dateCheck.set(Calendar.MILLISECOND, 0);
            if (now.before(dateCheck)) {
                UIHelper.showMessage(getActivityFrag(), "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(getContext()).format(new Date(dateCheck.getTimeInMillis())));
                return false;
            }
        }
        return true;
    }

    private Calendar getDateWithHour(String date, String esitoContatto) {
        // Parses the date argument in year-month-day form. The hour and minute come from the
        // record's esito_contatto in the dd/MM/yyyy-HH:mm format.
        String[] splitDate = date.split("-");
        int year = Integer.parseInt(splitDate[0]);
        int month = Integer.parseInt(splitDate[1]);
        int day = Integer.parseInt(splitDate[2]);

        int hour = 0;
        int minute = 0;
        try {
            Date esitoContattoDate = ESITO_CONTATTO_FORMAT.parse(lettura.esito_contatto);
            Calendar esitoContattoCalendar = Calendar.getInstance();
            esitoContattoCalendar.setTimeInMillis(esitoContattoDate.getTime());
            hour = esitoContattoCalendar.get(Calendar.HOUR_OF_DAY);
            minute = esitoContattoCalendar.get(Calendar.MINUTE);
        } catch (ParseException e) {
            // An outcome that does not parse leaves hour and minute at 0.
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }


    private boolean checkRilevazioniGroups() {
        // Groups rilevazioni into parents, whose padre_id equals their own id, and children,
        // listed under their padre_id. Rilevazioni without a padre_id take no part.
        List<LetturaRilevazione> parents = new ArrayList<>();
        Map<Integer, List<LetturaRilevazione>> children = new HashMap<>();
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            if (rilevazione.padre_id != null) {
                if (rilevazione.rilevazione_id == rilevazione.padre_id.intValue()) {
                    parents.add(rilevazione);
                } else {
                    List<LetturaRilevazione> list = children.get(rilevazione.padre_id);
                    if (list == null) {
                        list = new ArrayList<>();
                        children.put(rilevazione.padre_id, list);
                    }
                    list.add(rilevazione);
                }
            }
        }
        for (LetturaRilevazione parent : parents) {
            List<LetturaRilevazione> list = children.get(parent.rilevazione_id);
            boolean allChildrenEmpty = true;
            BigDecimal total = new BigDecimal(0);
            // Walks the children in list order. An empty child is an error only when an earlier
            // child already had a value, and the sum covers the filled ones.
            for (LetturaRilevazione child : list) {
                if (JavaHelper.isNullOrEmpty(child.lettura) == false) {
                    allChildrenEmpty = false;
                    total = total.add(new BigDecimal(child.lettura));
                } else {
                    if (allChildrenEmpty == false) {
                        UIHelper.showWarningAlert(getActivity(), "Devi inserire il valore nelle fasce orarie. Se non hai questi dati devi inserire almeno il valore del totalizzatore.");
                        return false;

                    }
                }
            }

            // Example: children 100 and 50 with parent 150 pass, while parent 149 fails. The
            // BigDecimal sum is compared as a double, so "100.5" plus "49.5" matches "150".
            double totalDouble = 0;
            double parentLettura = 0;
            if(!total.toString().isEmpty())
                totalDouble = Double.parseDouble(total.toString());
            // An empty parent counts as 0, so filled bands with an empty totaliser fail unless
            // they sum to 0.
            if(!parent.lettura.isEmpty())
                parentLettura = Double.parseDouble(new BigDecimal(parent.lettura).toString());
            if (allChildrenEmpty == false && totalDouble != parentLettura) {
                UIHelper.showWarningAlert(getActivity(), "Il totalizzatore non corrisponde alla somma delle fasce orarie.");
                return false;
            }
        }
        return true;
    }

    private void warningObbligoFotoSegnalazione(String code, String foto) {
        String message = getString(R.string.reading_error_num_foto_segn, code, foto);
        UIHelper.showWarningAlert(getActivity(),message);
    }

    private boolean checkFotoBySegnalazioneCode(String code, String ente) {
        // An unknown code needs no photos. Otherwise the photo total must reach flag_foto: with
        // flag_foto 2, one photo fails.
        Segnalazione segn = ReadingsDAO.getSegnalazioniByCode(code, ente);
        if (segn == null) return true;
        else if (ReadingHelper.getPhotoTotal(getActivity(), lettura) < segn.flag_foto) {
            warningObbligoFotoSegnalazione(code, segn.flag_foto + "");
            return false;
        } else {
            return true;
        }
    }

    private boolean checkDistance(int meters) {
        try {
            // Without a previous position that parses, there is nothing to compare, so the check
            // passes.
            if (Doubles.tryParse(lettura.old_latitude) == null || Doubles.tryParse(lettura.old_longitude) == null)
                return true;
            int distance = UtilityHelper.distanceBetweenTwoPoints(Doubles.tryParse(lettura.old_latitude),
                    Doubles.tryParse(lettura.old_longitude), Doubles.tryParse(lettura.latitudine), Doubles.tryParse(lettura.longitudine));
            Log.d("LALLAD", "distanza " + distance + "meters" + meters);
            // Within the limit, the check passes. Beyond it, the user is asked, and Yes resumes
            // the chain at confirmAndSaveReading.
            if (distance < meters)
                return true;
            else

                UtilityHelper.createAlertDialogOk(getActivityFrag(), R.string.std_alert_warning_title, R.string.alert_distance_text, true, false)
                        .setNegativeButton(R.string.std_no, null).setPositiveButton(R.string.std_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmAndSaveReading();
                            }
                        }).show();
            // Returns false while the dialog is open, so checkDistanzaDaPrecedente stops there and
            // the dialog's handler continues the chain instead.
            return false;
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
            return false;
        }
    }

    private void confirmAndSaveReading() {
        // Resumption point after a confirmed distance warning. It runs the same anomaly
        // confirmation as checkDistanzaDaPrecedente.
        if (checkConfirmLettura()) {
            Log.d("GEA_TOP_LOG", "before checkForSignature");
            checkPuntoErogazione();
        }
    }

    private boolean checkConfirmLettura() {
        try {

            // Returns false when it has opened a dialog whose buttons continue the chain, and true
            // when the caller should continue at once. Exceptions also return true.
            boolean hasAnomaly = false;
            String anomalyLettura = null;
            String anomalyExplanation = null;
            String anomalyLetturaPrecedente = null;

            // Only the first rilevazione with a flag other than L is reported.
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if (!rilevazione.flag.isEmpty()) {
                    if (!"L".equalsIgnoreCase(rilevazione.flag)) {
                        hasAnomaly = true;
                        anomalyLettura = rilevazione.lettura;
                        anomalyLetturaPrecedente = rilevazione.lettura_precedente_ente;
                        anomalyExplanation = rilevazione.flag;

                        break;
                    }
                }

            }

            if (hasAnomaly) {
                if (anomalyExplanation != null && anomalyExplanation.equals("A")) anomalyExplanation = getResources().getString(R.string.anomaly_higher);
                else if (anomalyExplanation != null && anomalyExplanation.equals("B"))
                    anomalyExplanation = getResources().getString(R.string.anomaly_lower);
                if (anomalyExplanation != null && anomalyExplanation.equals("I"))
                    anomalyExplanation = getResources().getString(R.string.anomaly_lower_than_prec);
                Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                // Contracts without flag_avvisa_consumo_anomalo, or an empty anomalous value, skip
                // the prompt and return true.
                if (appalto == null || appalto.flag_avvisa_consumo_anomalo == 0) {

                } else if (lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0 &&
                            lettura.Rilevazioni.get(0) != null && !JavaHelper.isNullOrEmpty(anomalyLettura)) {

                            String confirmationMessage;

                            // mostra_letpre selects the long message when both values of the first
                            // rilevazione parse; it includes the previous reading, limits and
                            // consumption of the first rilevazione. Example:
                            // values 1250 and 1200 give a consumption text of "50.0".
                            if(appalto.mostra_letpre > 0 && Doubles.tryParse(lettura.Rilevazioni.get(0).lettura) != null
                                    && Doubles.tryParse(lettura.Rilevazioni.get(0).lettura_precedente_ente) != null)
                                confirmationMessage = getString(R.string.reading_warning_flags
                                        , anomalyExplanation,
                                        anomalyLettura, lettura.matricola, lettura.data_lettura_precedente_ente, lettura.Rilevazioni.get(0).lettura_precedente_ente
                                        , lettura.Rilevazioni.get(0).limite_minimo, lettura.Rilevazioni.get(0).limite_massimo,
                                        (Doubles.tryParse(lettura.Rilevazioni.get(0).lettura) - Doubles.tryParse(lettura.Rilevazioni.get(0).lettura_precedente_ente) + "")
                                );
                            else
                                confirmationMessage = getString(R.string.reading_warning_flags_without_let_pre,
                                anomalyExplanation,
                                anomalyLettura, lettura.matricola);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.std_alert_warning_title).
                                    setMessage(confirmationMessage).
                                    setPositiveButton(R.string.std_yes

                                            , new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Log.d("GEA_LOG_DEBUG", "READING CONFIRM: ID" + lettura.lettura_id + " YES");
                                                    // Confirming the value as it is clears any earlier
                                                    // rollover mark before the law-218 check.
                                                    lettura.flag_giro_contatore = 0;
                                                    checkAnomnalyBeforeSave();

                                                }
                                            }).setNegativeButton(R.string.std_no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Log.d("GEA_LOG_DEBUG", "READING CONFIRM: ID" + lettura.lettura_id + " NO");
                                        }
                                    });

                            Double double_anomalyLettura = Doubles.tryParse(anomalyLettura);
                            Double double_precReading = Doubles.tryParse(anomalyLetturaPrecedente);
                            if(double_anomalyLettura == null )
                                double_anomalyLettura = 0.0;

                            if(double_precReading == null )
                                double_precReading = 0.0;
                            // The rollover button is offered only when the anomalous value is
                            // below the previous one, for example 30 against 9950. Unparsable
                            // values count as 0.
                            if(double_anomalyLettura < double_precReading){

                                    alertDialog.setNeutralButton(R.string.std_giro_contatore
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("GEA_LOG_DEBUG", "READING CONFIRM:ID" + lettura.lettura_id + " YES, GIRO CONTATORE");
                            // Rollover marks the reading as "G" and skips checkAnomnalyBeforeSave.
                            // updateLockScreen then computes the consumption across the rollover.
                            lettura.flag_giro_contatore = 1;
                            lettura.flag_lettura = "G";
                            checkPuntoErogazione();

                                                }
                                            });
                            }
                            alertDialog.show();


                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
            return true;
        }
    }


    private void alertDigitsWrong(String anomalyLettura) {
        // Counts the digits of the integer part; a comma is accepted as the decimal mark.
        // "123456,7" gives 6 digits.
        int digitsCount = UtilityHelper.countDigits((int) Double.parseDouble(anomalyLettura.replace(",", ".")));
        // More digits than cifre, or than a non-empty cifre_nuove, asks the user for a new digit
        // count.
        if((Ints.tryParse(lettura.cifre) != null && digitsCount > Integer.parseInt(lettura.cifre))
                || (lettura.cifre_nuove != null && !lettura.cifre_nuove.equals("") && digitsCount > Integer.parseInt(lettura.cifre_nuove))
        ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            final EditText mAlertEditText = new EditText(getActivity().getApplicationContext());
            mAlertEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mAlertEditText.setGravity(Gravity.CENTER);
            // The one-character filter allows a single digit, so at most 9.
            mAlertEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            alert.setMessage(R.string.alert_digits_message);
            alert.setTitle(R.string.alert_digits_title);

            alert.setView(mAlertEditText, UtilityHelper.dpToPx(30), 0, UtilityHelper.dpToPx(30), 0);


            alert.setPositiveButton(R.string.std_ok, (dialog, whichButton) -> {
                String digits2 = mAlertEditText.getText().toString();
                if (digits2 != null && !digits2.equals("")) {
                    // The entered count must be at least the reading's digit count. It is then
                    // stored in cifre_nuove and the law-218 check follows.
                    if (digitsCount <= Integer.parseInt(digits2)) {
                        lettura.cifre_nuove = digits2 ;
                        checkAnomnalyBeforeSave();
                    } else {
                        UtilityHelper.createAlertDialogOk(getActivity(), R.string.std_alert_error_title, R.string.alert_wrong_digits_message, false, false).show();
                    }
                }
            });
            alert.setNegativeButton(R.string.std_no, null);

            alert.show();
        } else {
            checkAnomnalyBeforeSave();
        }
    }

    private void checkAnomnalyBeforeSave() {
        // With legge_218 above 0, any rilevazione flagged A asks for confirmation before the chain
        // goes on. Negative and neutral have empty handlers, so they stop it.
        if(mAppalto.legge_218 > 0) {
            boolean anomaly = false;
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if ("A".equalsIgnoreCase(rilevazione.flag)) {
                    anomaly = true;
                    break;
                }

            }
            if (anomaly == true) {

                        UtilityHelper.createAlertDialogWithListener(getActivity(), R.string.signal_anomaly_218_title, R.string.signal_anomaly_218, false, false, new UtilityHelper.AlertDialogListener() {
                            @Override
                            public void onButtonPositive() {
                                Segnalazione currentSegn = lettura.segn1 == null ? null : ReadingsDAO.getSegnalazioniByCode(lettura.segn1, lettura.ente_id + "");
                                // Unless segn1 already is a high-consumption segnalazione, segn1
                                // is replaced by the ente's "A" segnalazione when one exists, and
                                // cartolina is set to 1.
                                if(currentSegn == null || !currentSegn.flag_consumo.contains("A")) {
                                    Segnalazione signHighConsume = CommonsDAO.getSignalForConsume("A", lettura.ente_id);
                                    if (signHighConsume != null) {
                                        lettura.segn1 = signHighConsume.codice;
                                    }
                                    lettura.cartolina = 1;
                                }
                                // Saved before moving on, so the forced segnalazione and cartolina
                                // are stored even if a later step stops.
                                lettura.save();
                                checkPuntoErogazione();
                            }

                            @Override
                            public void onButtonNegative() {

                            }

                            @Override
                            public void onButtonNeutral() {

                            }
                        }).show();
            } else {checkPuntoErogazione(); }

        } else {

            checkPuntoErogazione();
        }



    }

    /**
     * Richiede il salvataggio e, se supera la validazione, emette la conferma di lettura
     */
    private void saveAndConfirmLettura() {
        try {
            Log.d("GEA_TOP_LOG", "saveAndConfirmLettura");

            // Entry point of the save chain. It also loads the mAppalto that the later steps read.
            mAppalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
            if (mAppalto != null && mAppalto.flag_range_temporale > 0 && !UtilityHelper.todayInRange(lettura.data_inizio, lettura.data_fine)) {
                // Outside the allowed dates, flag 2 refuses and flag 1 asks for confirmation. Any
                // other positive flag matches neither branch, and nothing happens.
                if (mAppalto.flag_range_temporale == 2) {
                    UIHelper.showWarningAlert(getActivity(), getString(R.string.alert_range_time_stop, lettura.data_inizio, lettura.data_fine));
                } else if (mAppalto.flag_range_temporale == 1) {
                    UtilityHelper.createAlertDialogOk(getActivity(), R.string.alert_range_time_title, R.string.alert_range_time_text, true, false)
                            .setPositiveButton(R.string.std_yes, (dialog, which) -> proceedToSaveAndConfirmLettura()).setNegativeButton(R.string.std_no, null).show();
                }
            } else proceedToSaveAndConfirmLettura();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void proceedToSaveAndConfirmLettura() {
        // Children save first so that validation sees their values. A failed save stops before
        // validation.
        if (saveLettura()) {
            // prepareLetturaForSave runs between saving and validating, so the checks see the
            // record as that helper leaves it.
            ReadingHelper.prepareLetturaForSave(lettura);
            if (validateLettura() == true) {
                checkMatricola();
            }
        }
    }


    private void checkMatricola() {
        boolean hasError = false;
        // A "matricola" activity that differs from the meter's serial asks for confirmation. Only
        // the first mismatch is asked about, and No stops the chain.
        for (ActivityEntity activityEntity : lettura.mActivities) {
            if (activityEntity.act_name.equals("matricola")) {
                if (!activityEntity.act_value.equals(lettura.matricola)) {
                    hasError = true;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Attenzione!")
                            .setMessage("La matricola inserita non corrisponde a quella del contatore. Sei sicuro del valore inserito?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkCoordinates();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    break;
                }
            }
        }
        if (!hasError) {
            checkCoordinates();
        }
    }

    private void checkCoordinates() {
        // A missing accuracy is treated as "0".
        if (lettura.accuracy == null)
            lettura.accuracy = "0";

        Float accuracy = Floats.tryParse(lettura.accuracy);

        // Applies when precisione_minima_gps is 0 or more. Manual entry is required if GPS is off,
        // or the accuracy is unparsable, negative, above the limit, or below 1 with no satellites.
        // With a limit of 20, "35" fails, and "0" passes only with satellites.
        if (mAppalto.precisione_minima_gps >= 0 && (
                !AppContext.gpsHelper.hasGPSProviderEnabled() ||
                        (
                                accuracy == null ||
                                        accuracy < 0f ||
                                        accuracy > mAppalto.precisione_minima_gps ||
                                        (
                                                accuracy < 1f &&
                                                        lettura.numero_satelliti < 1
                                        )
                        )
        )) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Precisione coordinate")
                    .setMessage("Le coordinate rilevate dal dispositivo non sono abbastanza precise: è quindi necessario che vengano inserite manualmente.")
                    .setPositiveButton("Apri mappa", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The map result arrives in onActivityResult as REQ_GEOLOCATION, which
                            // saves the point and continues at the distance check.
                            getActivity().startActivityForResult(new Intent(getContext(), MapActivity.class), AppConsts.ActivityRequestTypes.REQ_GEOLOCATION);
                        }
                    });
            // The last manual point can be reused without the map. It is only set in memory here,
            // and the chain continues with the distance check.
            if (AppContext.lastManualCoordinates != null) {
                builder.setNegativeButton("Riutilizza utlime coordinate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lettura.accuracy = "0";
                        lettura.latitudine = String.valueOf(AppContext.lastManualCoordinates.latitude);
                        lettura.longitudine = String.valueOf(AppContext.lastManualCoordinates.longitude);
                        lettura.coordinate_manuali = 1;

                        checkDistanzaDaPrecedente();
                    }
                });
            }
            builder.show();
        } else {
            // A good automatic fix clears the remembered manual point, so it cannot be reused for
            // later readings.
            AppContext.lastManualCoordinates = null;
            checkDistanzaDaPrecedente();
        }
    }

    private void checkDistanzaDaPrecedente() {
        // A distanza_da_precedente below 1 turns off the distance check. Otherwise checkDistance
        // returns false while its own dialog takes over.
        if (mAppalto.distanza_da_precedente < 1 || (mAppalto.distanza_da_precedente > 0 && checkDistance(mAppalto.distanza_da_precedente))) {
            if (checkConfirmLettura()) {
                Log.d("GEA_TOP_LOG", "before checkForSignature");
                checkPuntoErogazione();
            }
        }
    }

    private void checkPuntoErogazione() {
        // Census of supply points applies only for found, open meters when flag_censimento_prese
        // is positive.
        if (mAppalto != null && mAppalto.flag_censimento_prese > 0 && lettura.not_found == 0 && lettura.flag_closed == 0) {
            // If no supply point is linked to this reading yet, the user picks one. The pick is
            // linked, marked modified, saved and logged before the chain goes on.
            if (PreseDAO.getPuntoErogazioneByCampoCollegato(lettura) == null) {
                ReadingCensimentoPresaDialogFragment dialog = new ReadingCensimentoPresaDialogFragment();
                dialog.setPuntoErogazioneSelectedListener(puntoErogazione -> {
                    puntoErogazione.setCampoCollegato(lettura);
                    puntoErogazione.modificato = true;
                    puntoErogazione.save();
                    Log.d("ReadingContentFragment", "Associato codice_utente" + puntoErogazione.campo_collegato + " a punto erogazione " + puntoErogazione.punto_erogazione_id);
                    LogService.geaLog(getActivity(), "ReadingContentFragment", "Associato codice_utente" + puntoErogazione.campo_collegato + " a punto erogazione " + puntoErogazione
                            .punto_erogazione_id);

                    LogHelper.logPuntoErogazione(puntoErogazione);

                    checkForCensimentoPreseEdit();
                });
                dialog.show(getChildFragmentManager(), "dialog");

            } else {
                checkForCensimentoPreseEdit();
            }
        } else {
            checkForCensimentoPreseEdit();
        }
    }

    private void checkForCensimentoPreseEdit() {
        // Census mode 2 edits the linked supply point and then its delivery point. Each editor
        // returns through onActivityResult to this method, until both are marked modified and the
        // signature step follows.
        if (mAppalto != null && mAppalto.flag_censimento_prese == 2 && lettura.not_found == 0 && lettura.flag_closed == 0) {
            PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneByCampoCollegato(lettura);
            PuntoPresa puntoPresa = PreseDAO.getPuntoPresaById(puntoErogazione.punto_presa_id);

            if (puntoPresa.modificato == false) {
                Intent intent = new Intent(getActivity(), PuntoPresaActivity.class);
                intent.putExtra("punto_presa_id", puntoPresa.punto_presa_id);
                // The editor also receives the id of the configuration for this ente and supply
                // type.
                intent.putExtra("configurazione", PreseDAO.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura).getId());
                getActivity().startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PUNTO_PRESA_EDIT);
            } else if (puntoErogazione.modificato == false) {
                Intent intent = new Intent(getActivity(), PuntoErogazioneActivity.class);
                intent.putExtra("punto_erogazione_id", puntoErogazione.punto_erogazione_id);
                getActivity().startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PUNTO_EROGAZIONE_EDIT);
            } else {
                checkForSignature();
            }
        } else {
            checkForSignature();
        }
    }

    private void checkForSignature() {
        // getSignValue's highest flag_firma decides. A value other than 0, 1 or 2 matches no case
        // and the chain stops here.
        switch (getSignValue()) {
            case 0: // NO SIGN
                continueSaveLettura();
                break;
            case 1: //SIGN
                Log.d("GEA_TOP_LOG", "Signature required");
                sign();

                break;
            case 2: // SIGN WITH SUMMARY
                Log.d("GEA_TOP_LOG", "Signature required with summary");

                // The summary screen comes first. Its OK result leads to sign() through
                // onActivityResult.
                getActivity().startActivityForResult(new Intent(getActivity(), ReadingSummaryActivity.class),
                        AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_SUMMARY);
                break;
        }
    }

    private void sign() {
        Intent intent = new Intent(getActivity(), SignatureActivity.class);
        intent.putExtra("filename", ReadingHelper.getSignatureFileName(lettura));
        // The customer code is passed as text, to be drawn over the signature.
        intent.putExtra("addcustomoverlay", String.valueOf(lettura.codice_utente));
        getActivity().startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_SIGNATURE);
    }

    private void continueSaveLettura() {
        Log.d("LOGLOG", lettura.lettura_eseguita + " *** " + lettura.flag_lettura);

        // A closed meter ("C") with a reading done and a flag that is not N asks for confirmation.
        // No stops the chain, and Yes sets segn1 to the ente's closed-consumption segnalazione
        // when one exists.
        if (
                lettura.stato_contatore != null && !lettura.stato_contatore.isEmpty() && "C".equals(lettura.stato_contatore)
                && lettura.flag_lettura != null && !lettura.flag_lettura.isEmpty()
                && lettura.lettura_eseguita != null && !lettura.lettura_eseguita.isEmpty()
                && !"N".equals(lettura.lettura_eseguita)
                && !"N".equals(lettura.flag_lettura)
        ) {
            UtilityHelper.createAlertDialogOk(getActivity(), R.string.std_alert_warning_title, R.string.alert_closed_consuming_message, true, false)
                    .setPositiveButton(R.string.std_yes, (dialogInterface, i) -> {
                        Segnalazione signClosedConsume = CommonsDAO.getSignalForConsume("C", lettura.ente_id);
                        Log.d("LOG_READING_CONTENT","CESSATO= "+ signClosedConsume);
                        if(signClosedConsume != null) {
                            lettura.segn1 = signClosedConsume.codice;
                            Log.d("LOG_READING_CONTENT","SEGN CODICE= "+ lettura.segn1);
                        }
                        checkMatricolaNuova();
                    }).setNegativeButton(R.string.std_no, (dialogInterface, i) -> {

            }).show();
        } else {
            checkMatricolaNuova();
        }
    }

    /**
     * Ritorna il valore della firma in base ai valori della segnalazione di questa lettura.
     *
     * @return 0: nessuna firma richiesta<br/>1: firma richiesta<br/>2: firma richiesta con sintesi
     */
    private int getSignValue() {
        // Codes with no matching segnalazione are ignored. With segn1 at flag 1 and segn3 at flag
        // 2, the result is 2.
        int maxValue = 0;

        // Per ciascuna delle tre segnalazioni di questa lettura:
        // ottengo il valore della firma abbinata e memorizzo in maxValue il valore più alto riscontrato

        if (!JavaHelper.isNullOrEmpty(lettura.segn1)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_firma > maxValue) {
                maxValue = segnalazione.flag_firma;
            }
        }
        if (!JavaHelper.isNullOrEmpty(lettura.segn2)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_firma > maxValue) {
                maxValue = segnalazione.flag_firma;
            }
        }
        if (!JavaHelper.isNullOrEmpty(lettura.segn3)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_firma > maxValue) {
                maxValue = segnalazione.flag_firma;
            }
        }

        return maxValue;
    }

    /**
     * Controlla che nulla di quanto segnalato implichi una stampa
     *
     * @return true se c'è da stampare
     */
    private boolean hasToPrint() {
        // With no printer name set and no printer service installed, nothing is printed. Otherwise
        // the first segnalazione with a print label asks for printing.
        if (JavaHelper.isNullOrEmpty(AppContext.UserSettings.deviceName) && !UtilityHelper.isPrinterServiceInstalled(getActivity().getApplicationContext())) {
            return false;
        }

        if (!JavaHelper.isNullOrEmpty(lettura.segn1)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, mAppalto.ente_id + "");
            if (segnalazione != null && !JavaHelper.isNullOrEmpty(segnalazione.print_label)) {
                return true;
            }
        }

        if (!JavaHelper.isNullOrEmpty(lettura.segn2)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, mAppalto.ente_id + "");
            if (segnalazione != null && !JavaHelper.isNullOrEmpty(segnalazione.print_label)) {
                return true;
            }
        }

        if (!JavaHelper.isNullOrEmpty(lettura.segn3)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, mAppalto.ente_id + "");
            if (segnalazione != null && !JavaHelper.isNullOrEmpty(segnalazione.print_label)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMancataSostituzione() {
        // True when any of segn1..segn3 is flagged as a missed replacement.
        if (!JavaHelper.isNullOrEmpty(lettura.segn1)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_mancata_sostituzione == 1) {
                return true;
            }
        }

        if (!JavaHelper.isNullOrEmpty(lettura.segn2)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_mancata_sostituzione == 1) {
                return true;
            }
        }

        if (!JavaHelper.isNullOrEmpty(lettura.segn3)) {
            Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, mAppalto.ente_id + "");
            if (segnalazione != null && segnalazione.flag_mancata_sostituzione == 1) {
                return true;
            }
        }

        return false;
    }

    private void checkMatricolaNuova() {
        // Takes the first "matricola_nuova" activity, with its required flag.
        String matricola = null;
        boolean isMatricolaRequired = false;
        for (ActivityEntity activityEntity : lettura.mActivities) {
            if (activityEntity.act_name.equals("matricola_nuova")) {
                matricola = activityEntity.act_value;
                isMatricolaRequired = activityEntity.act_required;
                break;
            }
        }

        boolean mancataSostituzione = hasMancataSostituzione();

        if (JavaHelper.isNullOrEmpty(matricola)) {
            // An empty new serial blocks only when it is required and no missed-replacement
            // segnalazione explains it.
            if (isMatricolaRequired && !mancataSostituzione) {
                UIHelper.showWarningAlert(getActivity(), "Il campo matricola_nuova è obbligatorio.");

                return;
            }
        } else if (!JavaHelper.isNullOrEmpty(matricola)) {
            // A new serial together with a missed-replacement segnalazione is contradictory, so
            // the chain stops.
            if (mancataSostituzione) {
                UIHelper.showWarningAlert(getActivity(), "Hai inserito un valore sul campo matricola_nuova assieme ad una segnalazione di mancata sostituzione.");

                return;
            } else if(mAppalto.flag_magazzino > 0){
                // With warehouse tracking, the serial must be a loaded "contatore" item whose
                // stato is empty. Otherwise the chain stops with a message.
                Magazzino magazzino = new Select().from(Magazzino.class)
                        .where("articolo = ?", "contatore")
                        .and("matricola = ?", matricola)
                        .executeSingle();
                if (magazzino == null) {
                    UIHelper.showWarningAlert(getActivity(), "La nuova matricola inserita non è valida in quanto non risulta caricata su questo terminale.");

                    return;
                } else if (!JavaHelper.isNullOrEmpty(magazzino.stato)) {
                    UIHelper.showWarningAlert(getActivity(), "La nuova matricola inserita non è valida in quanto è già stata utilizzata.");

                    return;
                } else {
                    // Books the item as installed now. readingContentBtnLockClick undoes this when
                    // the reading is unlocked. The booking happens before the print and alert
                    // steps.
                    magazzino.data_out = new Date();
                    magazzino.stato = "installato";
                    magazzino.save();

                    LogHelper.logMagazzino(magazzino);
                }
            }
        }

        // SE C'è DA STAMPARE APRI ACTIVITY STAMPA
        // ALTRIMENTI PROSEGUI CON LA CONFERMA
        if (hasToPrint()) {
            // The printer's OK result leads on to checkAlertAppalto through onActivityResult.
            Intent intent = new Intent(getActivity(), PrinterActivity2.class);
            getActivity().startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PRINTER);
        } else
            checkAlertAppalto();
    }

    private void checkAlertAppalto() {
        // Uses a freshly loaded contract. The helper calls back into endSaveLettura to finish.
        AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(), v -> {
            endSaveLettura();
        });
    }

    private void endSaveLettura() {
        try {
            // State LET is saved first, and the children are then told to lock their widgets.
            changeLetturaStato("LET");

            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof ReadingBaseFragment) {
                    ((ReadingBaseFragment) fragment).letturaLocked();
                }
            }
            // Records when the last reading was saved in the shared ReadingContext.
            ReadingContext.LastReadingSaveTime = System.currentTimeMillis();
            // The LET overlay now covers the sections and shows the consumption before the pager
            // moves to the next reading.
            updateLockScreen();
            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: SALVATA LETTURA " + lettura.lettura_id);
            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: SALVATA LETTURA " + lettura.toSql(getActivityFrag()));
            LogHelper.logLettura(lettura);
            ((ReadingActivity) getActivity()).viewPager.setCurrentItem(ReadingContext.currentLetturaIdx + 1);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

//endregion

    //region Lifecycle methods

    @Override
    public void onPause() {
        // Only defers to the base class; this fragment keeps no state to release on pause.
        super.onPause();
    }

    //endregion
}
