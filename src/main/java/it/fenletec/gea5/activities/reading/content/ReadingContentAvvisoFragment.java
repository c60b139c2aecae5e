/*
 * Drives the release of a notice for one reading from a single button, and later decides whether
 * the reading may be entered. onCreateView builds the button. Its click checks the photo rules,
 * asks for confirmation, then stamps lettura.esito_contatto and may set lettura.data_fine and
 * cartelloToSend. validateData reads those same fields back to allow or block the reading.
 * Behaviour splits on BuildConfig.mode609: A2A requires photo 1 and an existing data_fine, while
 * the other modes count photo flags, can waive photos for an optional-reading report and compute
 * data_fine themselves. updateButtonText runs after each change to esito_contatto so the label
 * shows the release time.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReadingContentAvvisoFragment extends ReadingBaseFragment {

    private static final String ARG_CONFIG = "a_config";
    /**
     * Pattern used both to write esito_contatto on release and to parse it in updateButtonText.
     * validateData parses with its own formatter of the same pattern, so the two must change
     * together. Its day-month-year order differs from data_fine, which is kept as yyyy-MM-dd.
     */
    private static final SimpleDateFormat ESITO_CONTATTO_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm");

    /**
     * Restored from the arguments in onCreate; supplies CounterPhotoRequired for the photo check
     * and IsRequired for validateData.
     */
    private ReadingConfigViewAvviso config;

    public ReadingContentAvvisoFragment() {
    }

    /**
     * The reading index and the serialized config travel in the arguments bundle, so both are
     * available again when the system recreates the fragment.
     */
    public static ReadingContentAvvisoFragment newInstance(int letturaIdx, ReadingConfigViewAvviso config) {
        ReadingContentAvvisoFragment fragment = new ReadingContentAvvisoFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.config = (ReadingConfigViewAvviso) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Button button = (Button) inflater.inflate(R.layout.fragment_reading_content_avviso, container, false);

        // A non-empty esito_contatto marks a notice already released. The dialog applies the same
        // orange colours after a release, so a released notice looks the same whether it was
        // released now or earlier.
        if (!lettura.esito_contatto.equals("")){
            button.setBackgroundColor(getResources().getColor(R.color.orangeLight));
            button.setTextColor(getResources().getColor(R.color.black));
        }
        // Set button text

        updateButtonText(button);

        button.setOnClickListener(v -> {
            // Check if this "avviso" has already been released
            if (!JavaHelper.isNullOrEmpty(lettura.esito_contatto)) {
                Toast.makeText(getContext(), "Avviso già rilasciato.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A2A only demands that photo 1 has a path; the other modes count photo flags against
            // the configured minimum.
            if (BuildConfig.mode609 == Mode609.A2A){
                if (lettura.foto_1==null || lettura.foto_1.isEmpty()){
                    UIHelper.showMessage(getActivityFrag(), "Avviso", "L'avviso deve contenere una foto.");
                    return;
                }
            }else {

                // Photos can be waived only when the contract flag is 1 and the reading's segn1
                // equals the code of one of the optional-reading reports returned for this
                // reading.
                boolean FVJumpPhoto = false;
                Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                if (appalto.flag_lettura_facoltativa_cartello == 1) FVJumpPhoto = true;

                boolean FVSelected = false;
                if (FVJumpPhoto) {
                    List<Segnalazione> letturaFacoltativa = hasSegnalazioneLetturaFacoltativa();

                    if (letturaFacoltativa != null && letturaFacoltativa.size() > 0) {
                        for (Segnalazione segnalazione : letturaFacoltativa) {
                            if (segnalazione.codice.equals(lettura.segn1)) {
                                // A matching optional-reading report skips the photo requirement
                                FVSelected = true;
                            }
                        }
                    }
                }

                if (!FVSelected) {
                    int photoCounter = 0;
                    // All slots count, and only slots 1 to 6 exist. With a requirement of 2 and
                    // flags 1, 0, 1 the counter is 2, so the notice is accepted.
                    for (int i = 0; i < 6; i++) {
                        switch (i) {
                            case 0:
                                if (lettura.flag_foto_1 == 1) photoCounter++;
                                break;
                            case 1:
                                if (lettura.flag_foto_2 == 1) photoCounter++;
                                break;
                            case 2:
                                if (lettura.flag_foto_3 == 1) photoCounter++;
                                break;
                            case 3:
                                if (lettura.flag_foto_4 == 1) photoCounter++;
                                break;
                            case 4:
                                if (lettura.flag_foto_5 == 1) photoCounter++;
                                break;
                            case 5:
                                if (lettura.flag_foto_6 == 1) photoCounter++;
                                break;
                        }
                    }

                    // A CounterPhotoRequired of 0 or less lets any photo count pass.
                    if (photoCounter < config.CounterPhotoRequired) {
                        UIHelper.showMessage(getActivityFrag(), "Avviso", "L'avviso deve contenere almeno " + config.CounterPhotoRequired + " foto.");
                        return;
                    }
                }
            }

            // The dialog warns of a late release only when a limit date exists and the helper
            // reports that now is not at or before it; without a limit the plain confirmation is
            // shown.
            new AlertDialog.Builder(getContext())
                    .setTitle("Attenzione!")
                    .setMessage((lettura.data_limite_avviso != null && !UtilityHelper.isLowerThenOrEqualTo(new Date(), lettura.data_limite_avviso))
                            ?("Stai per rilasciare questo avviso in ritardo. Sei sicuro di voler continuare?")
                            :("Confermi il rilascio dell’avviso?"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        Date now = new Date();;

                        // Outside A2A the release is stamped with the current time whenever the
                        // user confirms.
                        if (BuildConfig.mode609 != Mode609.A2A){
                            lettura.esito_contatto = ESITO_CONTATTO_FORMAT.format(now);
                            Log.d("ReadingContentAvvisoFragment", "lettura.esito_contatto = " + lettura.esito_contatto);

                            // An existing data_fine is kept as it is; otherwise it becomes today
                            // plus two days. cartelloToSend is set in both cases.
                            if (lettura.data_fine != null && !lettura.data_fine.isEmpty()){
                                lettura.cartelloToSend = true;
                            }else{
                                Calendar futureDate = Calendar.getInstance();
                                // Calendar is lenient by default, so a day past the month end
                                // rolls over: on the 30th of a 31-day month, 30 + 2 = 32 becomes
                                // the 1st of the next month. The month is zero-based, hence the +
                                // 1, and fixDate then pads the parts.
                                futureDate.set(Calendar.DAY_OF_MONTH, futureDate.get(Calendar.DAY_OF_MONTH) + 2);
                                lettura.data_fine = futureDate.get(Calendar.YEAR)+"-"+(futureDate.get(Calendar.MONTH)+1)+"-"+futureDate.get(Calendar.DAY_OF_MONTH);
                                lettura.data_fine = fixDate(lettura.data_fine);
                                lettura.cartelloToSend = true;
                            }

                            button.setBackgroundColor(getResources().getColor(R.color.orangeLight));
                            button.setTextColor(getResources().getColor(R.color.black));

                            // Shows the transmission reminder only on the first release of the
                            // day.
                            checkFirstCartello();
                        }

                        // In A2A the release only happens when data_fine already exists. If it is
                        // missing nothing is stamped, so the notice stays unreleased and the
                        // button can be tapped again after the error.
                        if (BuildConfig.mode609 == Mode609.A2A && lettura.data_fine != null && !lettura.data_fine.isEmpty()){

                            lettura.esito_contatto = ESITO_CONTATTO_FORMAT.format(now);
                            Log.d("ReadingContentAvvisoFragment", "lettura.esito_contatto = " + lettura.esito_contatto);

                            // Both calendars carry the current time of day, so the comparison is
                            // in effect by day. data_fine is moved forward to today plus two days
                            // only when that is later, and cartelloToSend is set only in that
                            // case.
                            Calendar dataFine = getDate(lettura.data_fine);
                            Calendar futureDate = Calendar.getInstance();
                            futureDate.set(Calendar.DAY_OF_MONTH, futureDate.get(Calendar.DAY_OF_MONTH) + 2);

                            boolean check = futureDate.getTimeInMillis() > dataFine.getTimeInMillis();

                            if (check){
                                lettura.data_fine = futureDate.get(Calendar.YEAR)+"-"+(futureDate.get(Calendar.MONTH)+1)+"-"+futureDate.get(Calendar.DAY_OF_MONTH);
                                lettura.data_fine = fixDate(lettura.data_fine);
                                lettura.cartelloToSend = true;
                            }

                            button.setBackgroundColor(getResources().getColor(R.color.orangeLight));
                            button.setTextColor(getResources().getColor(R.color.black));

                            checkFirstCartello();
                        }else if (BuildConfig.mode609 == Mode609.A2A && (lettura.data_fine == null || lettura.data_fine.isEmpty())){
                            UIHelper.showMessage(getActivityFrag(), "Avviso", "Data fine è NULL, contattare l'assistenza.");
                        }

                        // Refreshes the label from esito_contatto, which switches it to the
                        // release time when the notice was stamped.
                        updateButtonText(button);
                        dialog.dismiss();
                    })
                    .show();

        });

        return button;
    }

    /**
     * Keeps a single flag for today in a private preference file. clear() drops the keys of
     * earlier days before today's is written, so the reminder is shown the first time a notice is
     * released on each day.
     */
    private void checkFirstCartello(){
        Calendar calendar = Calendar.getInstance();
        // Year, zero-based month and day concatenated without separators.
        String key = ""+calendar.get(Calendar.YEAR)+calendar.get(Calendar.MONTH)+calendar.get(Calendar.DAY_OF_MONTH);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("cartelloShared", Context.MODE_PRIVATE);
        boolean check = sharedPreferences.getBoolean(key, false);
        if (!check){
            SharedPreferences.Editor myEdit = sharedPreferences.edit();

            myEdit.clear();
            myEdit.putBoolean(key, true);
            myEdit.apply();
            UIHelper.showMessage(getActivityFrag(), "Avviso", "Ricordati che i cartelli devono essere trasmessi!");
        }
    }

    /**
     * Zero-pads month and day of a year-month-day string built with unpadded numbers: month 3 and
     * day 5 become 03 and 05. Input with fewer than three parts or non-numeric parts throws.
     */
    private String fixDate(String date){
        String[] splitDate = date.split("-");

        int year = Integer.parseInt(splitDate[0]);
        int month = Integer.parseInt(splitDate[1]);
        int day = Integer.parseInt(splitDate[2]);

        String total = year+"-";
        if (month < 10){
            total = total + "0"+month+"-";
        }else{
            total = total + month+"-";
        }
        if (day < 10){
            total = total + "0"+day;
        }else{
            total = total + day;
        }

        return total;
    }

    /**
     * Parses a yyyy-MM-dd string into a Calendar whose time of day stays the current time; the
     * month is shifted into Calendar's zero-based range.
     */
    private Calendar getDate(String date){
        String[] splitDate = date.split("-");

        int year = Integer.parseInt(splitDate[0]);
        int month = Integer.parseInt(splitDate[1]);
        int day = Integer.parseInt(splitDate[2]);

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar;
    }

    private boolean checkDate(Calendar now, Calendar check){
        check.set(Calendar.HOUR, 0);

        return now.before(check);
    }



    @Override
    public boolean validateData() {

        // A2A blocks the reading until data_fine is reached; a missing data_fine is reported and
        // blocks it too.
        if (BuildConfig.mode609 == Mode609.A2A){
            if (lettura.data_fine == null || lettura.data_fine.isEmpty()){
                UIHelper.showMessage(getActivityFrag(), "Avviso", "Data fine è NULL, contattare l'assistenza.");
                return false;
            }

            Calendar now = Calendar.getInstance();
            Calendar dateCheck = getDate(lettura.data_fine);

            dateCheck.set(Calendar.HOUR, 0);
            dateCheck.set(Calendar.MINUTE, 0);
            dateCheck.set(Calendar.SECOND, 0);
            dateCheck.set(Calendar.MILLISECOND, 0);

            if (now.before(dateCheck)){
                UIHelper.showMessage(getActivityFrag(), "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(getContext()).format(new Date(dateCheck.getTimeInMillis())));
                return false;
            }
        }else {
            // When the config requires it, an unreleased notice blocks the reading.
            if (config.IsRequired && JavaHelper.isNullOrEmpty(lettura.esito_contatto)) {
                UIHelper.showMessage(getActivityFrag(), "Avviso richiesto", "Devi rilasciare l’avviso per poter continuare.");
                return false;
            }

            Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

            // Contracts with legge_609 equal to 0 skip every date rule below.
            if (appalto.legge_609 == 0) {
                return true;
            }

            // If the notice was never released, or data_fine is missing, parsing fails. The catch
            // below then refuses validation and tells the user which of the two it was.
            try {
                Calendar now = Calendar.getInstance();
                SimpleDateFormat formatEsitoContatto = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
                Date parsedEsitoContatto = formatEsitoContatto.parse(lettura.esito_contatto);
                Calendar dateCheck = Calendar.getInstance();
                // The earliest reading time after a release is 48 hours later: a notice stamped at
                // 10:00 allows reading from 10:00 two days on.
                int hourMillisec48 = 1000 * 60 * 60 * 48;

                dateCheck.setTimeInMillis(parsedEsitoContatto.getTime() + hourMillisec48);

                SimpleDateFormat formatDataFine = new SimpleDateFormat("yyyy-MM-dd");
                Date parsedDataFine = formatDataFine.parse(lettura.data_fine);
                Calendar dataFine = Calendar.getInstance();
                // data_fine is taken from its midnight so the reading is allowed from the start of
                // that day.
                dataFine.setTimeInMillis(parsedDataFine.getTime());
                dataFine.set(Calendar.HOUR_OF_DAY, 0);
                dataFine.set(Calendar.MINUTE, 0);
                dataFine.set(Calendar.SECOND, 0);
                dataFine.set(Calendar.MILLISECOND, 0);

                // With modalita_preavviso 4 the reading is allowed from the later of data_fine
                // midnight and release plus 48 hours. If segn1 matches an optional-reading report,
                // no date limit applies at all. Other modes only wait for data_fine.
                if (lettura.modalita_preavviso == 4) {
                    List<Segnalazione> letturaFacoltativa = hasSegnalazioneLetturaFacoltativa();
                    boolean check = false;
                    if (letturaFacoltativa != null && letturaFacoltativa.size() > 0) {
                        for (Segnalazione segnalazione : letturaFacoltativa) {
                            if (segnalazione.codice.equals(lettura.segn1)) {
                                check = true;
                            }
                        }
                    }

                    if (!check) {

                        // When release plus 48 hours falls before data_fine, data_fine is the
                        // limit and only its date is shown. Otherwise the 48-hour mark is the
                        // limit and both date and time are shown.
                        if (dateCheck.before(dataFine)) {
                            if (now.before(dataFine)) {
                                UIHelper.showMessage(getContext(), "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(getContext()).format(new Date(dataFine.getTimeInMillis())));
                                return false;
                            }
                        } else {
                            if (now.before(dateCheck)) {
                                UIHelper.showMessage(getContext(), "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(getContext()).format(new Date(dateCheck.getTimeInMillis())) + " alle ore " +
                                        DateFormat.getTimeFormat(getContext()).format(new Date(dateCheck.getTimeInMillis())));
                                return false;
                            }
                        }
                    }

                } else {
                    if (now.before(dataFine)) {
                        UIHelper.showMessage(getActivityFrag(), "Avviso", "Questa lettura può essere fatta dal " + DateFormat.getDateFormat(getContext()).format(new Date(dataFine.getTimeInMillis())));
                        return false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The message tells a missing release apart from a bad data_fine by checking
                // esito_contatto again.
                UIHelper.showMessage(getActivityFrag(), "Avviso", JavaHelper.isNullOrEmpty(lettura.esito_contatto)
                        ? "Devi rilasciare l’avviso per poter continuare." : "Data fine non valida, contattare l'assistenza.");
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the query flags from the reading's state; exactly one of flag_lettura and
     * flag_non_lettura is 1, depending on whether the reading has a value. Returns the
     * optional-reading reports that ReadingDataCache finds for the entity, site and supply with
     * these flags; callers match their codes against segn1.
     */
    private List<Segnalazione> hasSegnalazioneLetturaFacoltativa() {
        boolean letturaHasValue = ReadingHelper.letturaHasValue(lettura);
        int flag_lettura = 0;
        int flag_non_lettura = 0;
        if (letturaHasValue) {
            flag_lettura = 1;
        } else {
            flag_non_lettura = 1;
        }

        // acc_nuova takes precedence over acc when it is non-empty, and a null acc becomes empty
        // so the equals checks below cannot fail.
        String acc;
        if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) {
            acc = lettura.acc_nuova;
        } else {
            acc = lettura.acc;
        }
        if (acc == null) {
            acc = "";
        }

        // At most one of the three flags is 1; any other value leaves all three at 0.
        int flag_acc_a = acc.equals("A") ? 1 : 0;
        int flag_acc_n = acc.equals("N") ? 1 : 0;
        int flag_acc_p = acc.equals("P") ? 1 : 0;

        return ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id,
                lettura.fornitura,
                flag_lettura, flag_non_lettura, -1,
                flag_acc_a, flag_acc_n, flag_acc_p
        );
    }

    /**
     * Before release the label shows the limit date if one exists; after release it shows the date
     * and time parsed from esito_contatto.
     */
    private void updateButtonText(Button button) {
        if (JavaHelper.isNullOrEmpty(lettura.esito_contatto)) {
            if (lettura.data_limite_avviso != null){
                button.setText(String.format("Rilascia avviso (entro il %s)", DateFormat.getDateFormat(getContext()).format(lettura.data_limite_avviso)));
            }else{
                button.setText("Rilascia avviso");
            }
        } else {
            try {
                // If esito_contatto does not match the pattern, the label is left unchanged and
                // the error is logged as an alert.
                Date date = ESITO_CONTATTO_FORMAT.parse(lettura.esito_contatto);
                button.setText(String.format("Avviso rilasciato il %s alle %s",
                        DateFormat.getDateFormat(getContext()).format(date),
                        DateFormat.getTimeFormat(getContext()).format(date)));
            } catch (ParseException e) {
                UIHelper.logException(getContext(), e, UIHelper.MessageTypes.Alert);
                e.printStackTrace();
            }
        }
    }

}
