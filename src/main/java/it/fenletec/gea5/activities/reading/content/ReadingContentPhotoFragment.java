/*
 * Shows one photo slot of a reading, with camera, view and delete buttons, tied to the photo whose
 * index equals the configured PhotoIndex. onCreate picks an unsent LetturaFoto with that index
 * from the reading's photo list, and checkCurrentFile drops it if its file is gone. The camera
 * button builds overlay text and launches a camera activity; its result returns through
 * onActivityResult, where a large enough file becomes the slot's photo. saveCurrentFragment writes
 * that photo into the reading's Fotos list and sets the matching flag_foto_N field. validateData
 * then requires the photo or that flag when the slot is required, except in A2A builds or when
 * certain segnalazione codes are chosen.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.File;
import java.util.List;

public class ReadingContentPhotoFragment extends ReadingBaseFragment {

    // DEFAULT TITLE
    private static final String DEFAULT_TITLE = "foto";

    /*
         ARGUMENTS
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Set in onCreate from the arguments bundle; most methods dereference it directly, so the
     * fragment must be created through newInstance.
     */
    private ReadingConfigViewPhoto config;
    /**
     * Contract of the current reading, reloaded on every view build and reload; when its
     * mostra_letpre is positive, the camera button runs the anomaly check first.
     */
    private Appalto mContract;

    // root view
    private View mRootView;

    /**
     * Photo bound to this slot, or null when there is none; set in onCreate and onActivityResult,
     * and cleared by the delete button and by checkCurrentFile.
     */
    private LetturaFoto foto;

    /**
     * Refreshed on each camera click; -1 makes the reading overlay show a blank instead of a
     * number.
     */
    private int mReadingValue = -1;


    // fragment factory
    public static ReadingContentPhotoFragment newInstance(int letturaIdx, ReadingConfigViewPhoto config) {
        // Arguments survive fragment recreation, so the config is serialized into the bundle
        // rather than only kept in a field.
        ReadingContentPhotoFragment fragment = new ReadingContentPhotoFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    // CONSTRUCTOR
    public ReadingContentPhotoFragment() {
        super();
        // Required empty public constructor
    }

    // *******************************************************************
    //   Start Events
    // *******************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewPhoto) getArguments().getSerializable(ARG_CONFIG);

            // Cerca se esiste una foto per questa lettura
            if (lettura != null && lettura.Fotos != null && lettura.Fotos.size() > 0) {
                // Only a photo not yet sent (inviato == 0) with this slot's index is picked, and
                // the first match wins; a sent photo leaves foto null, though the reading's flag
                // can still show the view button.
                for (LetturaFoto letturaFoto : lettura.Fotos) {
                    if (letturaFoto.indice_foto == config.PhotoIndex &&
                            letturaFoto.inviato == 0) {
                        foto = letturaFoto;
                        Log.d("GEA_LOG_DEBUG", "the photo  loaded is= " + foto.toString());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_reading_content_photo, container, false);

        // Check current file
        checkCurrentFile();

        // The file check runs before initView so button visibility reflects a photo that may just
        // have been dropped.
        initView(mRootView);

        // lettura must already be loaded here; mContract is read later by the camera button.
        mContract = CommonsDAO.getAppaltoById(lettura.appalto_id);

        return mRootView;
    }

    /**
     * Reloads the fragment with new data
     */
    @Override
    public void loadFragment() {
        // The base reload runs first; view parts are refreshed only after onCreateView has set
        // mRootView, and foto is not searched again, so the slot keeps the photo it already holds.
        super.loadFragment();

        if (mRootView != null) {

            // load the new current file in viewer
            checkCurrentFile();

            // init the view with the new parameters
            initView(mRootView);

            mContract = CommonsDAO.getAppaltoById(lettura.appalto_id);

        }

    }

    // *******************************************************************
    //   End Events
    // *******************************************************************

    /**
     *  validate the file, if it does not exist then it reset the values
     */
    private void checkCurrentFile() {
        // When the stored path no longer points to an existing file, the row is deleted, the list
        // entry and flag are removed, and the slot becomes empty; removePhotoFromReading must run
        // before foto is nulled because it acts only while foto is set.
        if (foto != null) {
            try {
                // Without an attached activity the check is skipped and the photo kept as is.
                if (getActivity() != null) {
                    if (!UtilityHelper.checkExistsFile(getActivity(), foto.percorso_file)) {
                        CommonsDAO.deletePhoto(foto);
                        removePhotoFromReading();
                        foto = null;
                    }
                }
            } catch (Exception ex) {
                // A failure is shown as a toast and leaves foto unchanged.
                logException(ex, UIHelper.MessageTypes.Toast);
            }
        }
    }



    // *******************************************************************
    //   Start View Elements
    // *******************************************************************

    /**
     *  Inits the UI and the controls based on the foto value
     * @param view
     */
    private void initView(View view){

        // set the controls visibility
        updateViewControls(view);

        // Get the associated label view
        TextView mLabelView = (TextView) view.findViewById(R.id.contentReadPhotoLabel);

        // Shown only when config.isRequired, the same condition validateData uses to demand a
        // photo.
        TextView requiredField = (TextView) view.findViewById(R.id.requiredField);


        // Set the label view
        // find the textview related to label
        if (config.isRequired) requiredField.setVisibility(View.VISIBLE);
        else requiredField.setVisibility(View.GONE);

        // get camera button
        view.findViewById(R.id.contentReadPhotoBtnCamera).setOnClickListener(this::photoBtnCameraClick);

        // get the view button
        view.findViewById(R.id.contentReadPhotoBtnView).setOnClickListener(this::photoBtnViewClick);

        // get the delete button
        view.findViewById(R.id.contentReadPhotoBtnDelete).setOnClickListener(this::photoBtnDeleteClick);

        // checks if the view has a minimal definition in order to handle all configurations
        if (config == null || config.Label == null || config.Label.trim().isEmpty()){
            // An empty or blank label hides the label view instead of showing empty text.
            mLabelView.setVisibility(View.GONE);
        } else {
            mLabelView.setVisibility(View.VISIBLE);
            mLabelView.setText(config.Label);
        }

    }

    /**
     * update the View Controls based on the readind status
     * @param view
     */
    private void updateViewControls(View view){
        // get the view button
        view.findViewById(R.id.contentReadPhotoBtnView).setVisibility((this.foto != null
                                                            || isFlagOn(config.PhotoIndex))
                ? View.VISIBLE
                : View.GONE);

        //get the delete button
        view.findViewById(R.id.contentReadPhotoBtnDelete).setVisibility(this.foto != null
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Asks for confirmation, then on yes removes the image file, the list entry and flag, and the
     * database row, clears foto and refreshes the buttons; the delete button is visible only while
     * foto is set.
     */
    private void photoBtnDeleteClick(View v) {

        UtilityHelper.createAlertDialogOk(this.getActivity(), R.string.std_alert_warning_title, R.string.std_alert_delete_photo_message, true, false)
                .setPositiveButton(R.string.std_yes, (dialogInterface, i) -> {
                    try {

                        Log.d("GEA_LOG_DEBUG", "PHOTO DELETED");

                        File imgFile = new File(foto.percorso_file);

                        // A file that is already gone is not an error; the list, flag and database
                        // cleanup below run either way.
                        if (imgFile.exists())
                        {
                            imgFile.delete();
                        }

                        // Must run while foto is still set, since it does nothing otherwise; a
                        // photo taken but never stored has no id, so only its in-memory copy is
                        // dropped.
                        removePhotoFromReading();

                        // Delete foto from DB
                        if (this.foto.getId() != null) CommonsDAO.deletePhoto(foto);

                        // The flag was just cleared, so updateViewControls then hides both the
                        // view and the delete buttons.
                        this.foto = null;

                        // Update the display
                        updateViewControls(this.getView());

                    } catch (Exception ex) {
                        // foto is cleared even on failure, though the buttons are not refreshed on
                        // this path.
                        this.foto = null;
                        logException(ex, UIHelper.MessageTypes.Alert);
                    }
                })
                .show();

    }

    /**
     * With a local photo the preview gets its file path; otherwise it gets the lettura id and
     * photo index, which covers a slot whose flag is on but whose photo was not loaded, such as
     * one already sent.
     */
    private void photoBtnViewClick(View v) {

        try {

            Intent i = new Intent(getActivity(), PhotoPreviewActivity.class);
            i.putExtra("title", (JavaHelper.isNullOrEmpty(config.Label) ? DEFAULT_TITLE : config.Label));
            if(foto != null){
                i.putExtra("filepath", foto.percorso_file);
            } else {
                i.putExtra("letturaId", lettura.lettura_id);
                i.putExtra("photoIndex", config.PhotoIndex);
            }
            startActivity(i);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Refreshes mReadingValue, then blocks with a warning when the contract requires time
     * synchronisation and the device is not synchronising, runs the anomaly check when
     * mostra_letpre is positive, or else opens the camera directly.
     */
    private void photoBtnCameraClick(View v) {

        // The value typed for the first rilevazione, whole part only, for the overlay and the
        // anomaly check; -1 while none is typed.
        String typed = lettura.Rilevazioni.isEmpty() ? null : lettura.Rilevazioni.get(0).lettura;
        // For example a typed 1234 gives 1234, while an empty value or no rilevazione gives -1.
        mReadingValue = JavaHelper.isNullOrEmpty(typed) ? -1 : JavaHelper.toInteger(typed);

        // prima controlla la sincronizzazione di data e ora
        Appalto contract = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
        // A null has_to_datetime_sync counts as no requirement; this contract comes from
        // ReadingContext, while the next branch uses mContract.
        if(contract.has_to_datetime_sync != null && contract.has_to_datetime_sync > 0 && UtilityHelper.isDateTimeSynchronizing(getActivity()) == false) {
            UIHelper.showWarningAlert(getActivity(), getString(R.string.alert_date_time_synchro_message));
        }
        else if (mContract != null && mContract.mostra_letpre > 0) {
            checkReadingFlagBeforeTakePhoto(v);
        } else {
            // Scatta la foto
            launchPhotoIntent(v);
        }
    }

    /**
     * Gathers camera options and overlay text from config and the reading, then starts the camera
     * from the host activity, so the result is delivered to the activity rather than directly to
     * this fragment.
     */
    private void launchPhotoIntent(View v){
        try {

            String overlayText = "";

            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP","LETTURE_DETTAGLIO: " + lettura.lettura_id + " PHOTO STARTED ");

            // Hidden again in onActivityResult when the camera request code comes back.
            UIHelper.showLoading(getActivity());

            Intent i ;

            // API levels below 22 use the older camera activity, and 22 and above use the Camera2
            // one.
            if (Build.VERSION.SDK_INT < 22) {
                i = new Intent(getActivity(), CameraActivity.class);
            } else {
                i = new Intent(getActivity(), Camera2Activity.class);
            }


            Log.d("LOG_READING_CONTENT","PHOTO BUTTON CLICKED");

            i.putExtra("previewonly", false);

            String title = config.Label;
            if (title == null || title.length() == 0) {
                title = DEFAULT_TITLE;
            }
            i.putExtra("title", title);
            i.putExtra("photores", config.ImageResolution);
            // Returned in the result so onActivityResult can skip results meant for other photo
            // slots.
            i.putExtra("callerid", config.PhotoIndex);
            i.putExtra("addtimestampoverlay", config.addTimestampOverlay);
            i.putExtra("addgpsoverlay", config.addGpsInfoOverlay);
            i.putExtra("customOverlayBackgroundColor", config.backgroundOverlayColor);
            i.putExtra("customOverlayForegroundColor", config.foregroundOverlayColor);

            String overlayReadingText = "";

            // add reading info
            if (config.addReadingOverlay) {
                // With mReadingValue at -1 the format gets a single space, so the overlay label
                // appears without a number.
                overlayReadingText = String.format(getString(R.string.reading_camera_reading_overlay), mReadingValue >= 0 ? "" + mReadingValue : " ");
            }

            if (config.addRilevazioneOverlay != null && !config.addRilevazioneOverlay.isEmpty()) {

                LetturaRilevazione rile = null;

                // Every rilevazione is scanned and the last one whose type matches wins; its text
                // is appended right after the reading text with no separator.
                for (LetturaRilevazione letturaRilevazione : ReadingContext.getCurrentLettura().Rilevazioni) {
                    if (letturaRilevazione.tipo_rilevazione.equals(config.addRilevazioneOverlay)) {
                        rile = letturaRilevazione;
                    }
                }
                if (rile != null) {
                    overlayReadingText += String.format("%s : %s", config.addRilevazioneOverlay, rile.lettura);
                }
            }

            // Reading and rilevazione text travel in their own extra, apart from the device,
            // registration, PDR and custom text gathered below.
            i.putExtra("addReadingOverlay", overlayReadingText);

            // add device info
            if (config.addDeviceInfoOverlay) {
                // Each part below starts with a space, so the combined text begins with a space
                // whenever any part is added.
                overlayText += " " + String.format(getString(R.string.reading_camera_text_overlay), lettura.terminale);
            }

            // add reg info
            if (config.addRegNumberInfoOverlay) {
                overlayText += " " + String.format(getString(R.string.reading_camera_reg_text_overlay), lettura.matricola);
            }

            // add reg new info
            if (config.addNewRegNumberInfoOverlay) {
                // Cerca la matricola nuova tra le attività della lettura appena fatta
                for (ActivityEntity activityEntity : lettura.mActivities) {
                    // Only the first activity named matricola_nuova is used.
                    if (activityEntity.act_name.equals("matricola_nuova")) {
                        overlayText += " " + String.format(getString(R.string.reading_camera_reg_new_text_overlay), activityEntity.act_value);
                        break;
                    }
                }
            }

            // add pdr info
            if (config.addPdrInfoOverlay) {
                // A2A builds show the parent meter's registration number beside the PDR label
                // instead of the pdr field.
                if (BuildConfig.mode609 == Mode609.A2A) {
                    overlayText += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(lettura.appalto_id), lettura.matricola_contatore_padre);
                } else {
                    overlayText += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(lettura.appalto_id), lettura.pdr);
                }
            }

            if(!JavaHelper.isNullOrEmpty(config.addCustomOverlay)) {
                // The configured custom overlay is resolved against the reading by
                // getMatchedString before being appended.
                overlayText += " " + UtilityHelper.getMatchedString(config.addCustomOverlay, lettura);
            }

            // QUI si aggiunge il testo al PHOTO OVERLAY della fotocamera
            i.putExtra("addcustomoverlay", overlayText);

            // get the file name
            String fileName = ReadingHelper.getPhotoFileName(lettura, config.PhotoIndex);

            // The camera reports the name and path actually used back in its result, and those are
            // what get stored.
            i.putExtra("filename", fileName);

            getActivity().startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

    }

    /**
     * Computes an anomaly flag from mReadingValue and the first rilevazione; a non-empty flag
     * other than L (compared ignoring case) needs OK in a dialog before the camera opens, and any
     * other result opens it at once.
     */
    private void checkReadingFlagBeforeTakePhoto(View v){

        String anomalyReading = ReadingHelper.calculateAnomalyFlagFromReading(mReadingValue, lettura, lettura.Rilevazioni.get(0));

        if(!anomalyReading.isEmpty() && !anomalyReading.equalsIgnoreCase("L")){

            UtilityHelper
                    .createAlertDialogOk(this.getActivity(), R.string.alert_make_photo, R.string.alert_make_photo_text, false, false)
                    .setPositiveButton(R.string.std_ok, (dialogInterface, i) -> this.launchPhotoIntent(v))
                    .show();
        }
         else {
            launchPhotoIntent(v);
        }
    }

    // *******************************************************************
    //   END View Elements
    // *******************************************************************

    // *******************************************************************
    //   START Events from services
    // *******************************************************************

    /**
     * Manage the responses of the main activities
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Only the camera request code is handled; any other code is ignored.
        switch (requestCode) {
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA:


                try {

                    // ****************************
                    // CAMERA ACTIVITY
                    // ****************************

                    UIHelper.hideLoading();

                    // No data means the camera returned without a result, so the slot is left
                    // unchanged.
                    if (data == null) {
                        // Detected back button
                        break;
                    }

                    int callerId = data.getIntExtra("callerid", 0);
                    // A callerid different from this slot's PhotoIndex belongs to another slot; a
                    // missing extra reads as 0 and matches no slot unless PhotoIndex is 0.
                    if (callerId != config.PhotoIndex) {
                        // This response is for another caller
                        break;
                    }

                    if (resultCode == Activity.RESULT_OK) {

                        // check if photo was successful

                        String photoPath = data.getStringExtra("filePath");

                        // The file must exist and measure more than 5 * 1024 = 5120 by
                        // getSizeFile; otherwise the user is asked to take the photo again and the
                        // slot is unchanged.
                        if (UtilityHelper.checkExistsFile(getActivityFrag(),photoPath) && UtilityHelper.getSizeFile(getActivityFrag(),photoPath)>5 * 1024){
                            // A retake keeps the existing LetturaFoto and only updates name and
                            // path; a new one gets the current time in milliseconds as foto_id,
                            // plus this slot's index and the reading's id.
                            if (this.foto == null) {
                                // create photo
                                this.foto = new LetturaFoto();
                                this.foto.foto_id = System.currentTimeMillis();
                                foto.indice_foto = config.PhotoIndex;
                                foto.lettura_id = lettura.lettura_id;
                            }

                            this.foto.nome_file = data.getStringExtra("fileName");
                            this.foto.percorso_file = data.getStringExtra("filePath");

                            Log.d("GEA_LOG_DEBUG", "photo saved, path " + this.foto.percorso_file + " and name= " + this.foto.nome_file);

                            UtilityHelper.LogStep(getActivityFrag(),"GEA_STEP","LETTURE_DETTAGLIO: " + lettura.lettura_id + " PHOTO SAVED "+ this.foto.percorso_file);

                            // In A2A builds the first slot also marks foto_1 on the reading.
                            if (BuildConfig.mode609 == Mode609.A2A && config.PhotoIndex == 1) {
                                lettura.foto_1 = "ok";
                            }
                            // aggiornata la lettura
                            saveCurrentFragment();

                            updateViewControls(this.getView());

                        } else {

                            UIHelper.showMessage(getActivityFrag(),
                                    getResources().getString(R.string.alert_photo_redo_title),
                                    getResources().getString(R.string.alert_photo_redo_text));

                        }

                    }

                } catch (Exception ex) {
                    logException(ex, UIHelper.MessageTypes.Alert);
                }

                break;
        }
    }

    /**
     * Derives reading, no-reading and access flags from the reading and asks ReadingDataCache for
     * the matching segnalazioni. Access comes from acc_nuova when non-empty, else acc; for example
     * an empty acc_nuova with acc N gives flag_acc_n 1 and the other two 0, and a null acc gives
     * all three 0.
     */
    private List<Segnalazione> hasSegnalazioneLetturaFacoltativa(){

        boolean letturaHasValue = ReadingHelper.letturaHasValue(lettura);
        int flag_lettura = 0, flag_non_lettura = 0;

        if (letturaHasValue){
            flag_lettura = 1;
        } else {
            flag_non_lettura = 1;
        }

        String acc = "";

        if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()){
            acc = lettura.acc_nuova;
        } else {
            acc = lettura.acc;
        }

        if(acc==null) acc="";

        int flag_acc_a = acc.equals("A") ? 1 : 0;
        int flag_acc_n = acc.equals("N") ? 1 : 0;
        int flag_acc_p = acc.equals("P") ? 1 : 0;

        return ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.fornitura, flag_lettura, flag_non_lettura, -1, flag_acc_a, flag_acc_n, flag_acc_p);
    }

    // *******************************************************************
    //   END Events from services
    // *******************************************************************

    //region - Public Interface

    @Override
    public boolean validateData() {

        // A2A builds accept the slot whatever its state.
        if(BuildConfig.mode609 == Mode609.A2A) {
            return true;
        }

        boolean retv;

        // Valid when the slot is optional, a photo is held, or the reading's flag for this index
        // is already on.
        if (!config.isRequired || foto != null || isFlagOn(config.PhotoIndex)) {
            retv = true;
        } else {
            retv = false;
        }

        // For a warning-photo slot, a segn1 equal to any code returned by
        // hasSegnalazioneLetturaFacoltativa makes the slot valid and suppresses the message.
        if (config.isFotoAvviso) {
            boolean FVSelected = false;

            List<Segnalazione> letturaFacoltativa = hasSegnalazioneLetturaFacoltativa();
            if (letturaFacoltativa != null && letturaFacoltativa.size() > 0) {
                for (Segnalazione segnalazione : letturaFacoltativa) {
                    if (segnalazione.codice.equals(lettura.segn1)) FVSelected = true;
                }
            }
            if (FVSelected) {
                return true;
            }
        }

        // The message takes the slot's label as its format argument.
        if (!retv) {
            UIHelper.showMessage(getActivityFrag(),
                    getResources().getString(R.string.alert_photo_required_title),
                    getResources().getString(R.string.alert_photo_required_text, config.Label));
        }

        return retv;
    }

    @Override
    public boolean hasModifiedData() {
        // Always false, so this slot never reports unsaved changes by itself.
        return false;
    }

    @Override
    public void saveCurrentFragment() {

        // Replaces the list entry with this slot's index, or appends when there is none; with
        // several such entries only the last is replaced. The flag is then set when a photo is
        // held or was already on, so saving never clears it.
        if (foto != null) {

            Log.d("GEA_LOG_DEBUG", "the PHOTO is= " + foto.toString());

            // Trova l'indice della vecchia foto (se esiste)
            int idxFound = -1;
            for (int i = 0; i < lettura.Fotos.size(); i++) {
                if (lettura.Fotos.get(i).indice_foto == config.PhotoIndex) {
                    idxFound = i;
                }
            }

            // Salva la foto
            if (idxFound >= 0) {
                lettura.Fotos.set(idxFound, foto);
            } else {
                lettura.Fotos.add(foto);
            }
        }
        // Imposta il flag
        setPhotoFlag(config.PhotoIndex, ((foto != null) || isFlagOn(config.PhotoIndex)));
    }

    /**
     * Maps slot indexes 1 to 6 to the reading's flag_foto_N fields; any other index reads as off.
     */
    private boolean isFlagOn(int index) {
        switch (index) {
            case 1:
                return lettura.flag_foto_1 == 1;
            case 2:
                return lettura.flag_foto_2 == 1;
            case 3:
                return lettura.flag_foto_3 == 1;
            case 4:
                return lettura.flag_foto_4 == 1;
            case 5:
                return lettura.flag_foto_5 == 1;
            case 6:
                return lettura.flag_foto_6 == 1;
        }
        return false;
    }

    /**
     * Writes 1 or 0 into flag_foto_N for indexes 1 to 6; other indexes are ignored.
     */
    private void setPhotoFlag(int index, boolean done) {
        switch (index) {
            case 1:
                lettura.flag_foto_1 = done ? 1 : 0;
                break;
            case 2:
                lettura.flag_foto_2 = done ? 1 : 0;
                break;
            case 3:
                lettura.flag_foto_3 = done ? 1 : 0;
                break;
            case 4:
                lettura.flag_foto_4 = done ? 1 : 0;
                break;
            case 5:
                lettura.flag_foto_5 = done ? 1 : 0;
                break;
            case 6:
                lettura.flag_foto_6 = done ? 1 : 0;
                break;
        }
    }

    /**
     * Acts only while foto is set: drops the last list entry with this slot's index, which may be
     * a different object from foto, then clears the flag.
     */
    private void removePhotoFromReading() {

        // Remove Photo from lettura
        if (foto != null) {

            // Trova l'indice della vecchia foto (se esiste) e la rimuove
            int idxFound = -1;
            for (int i = 0; i < lettura.Fotos.size(); i++) {
                if (lettura.Fotos.get(i).indice_foto == config.PhotoIndex) {
                    idxFound = i;
                }
            }
            if (idxFound >= 0 && idxFound < lettura.Fotos.size()) {
                lettura.Fotos.remove(idxFound);
            }

            // Rimuove il flag
            setPhotoFlag(config.PhotoIndex, false);
        }
    }
}
