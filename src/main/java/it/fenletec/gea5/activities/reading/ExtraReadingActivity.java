/*
 * Screen for entering one extra meter reading as a new LetturaExtra record, pre-filled with the
 * address, house number, locality and postcode of an optional source reading. onCreate builds the
 * record and then initView wires the text fields, three photo slots and the extra field fragments,
 * so initView depends on the record and the ente already being set. Photos come back from a camera
 * activity through onActivityResult and are kept in three slot fields until save. Pressing save
 * runs validateLettura, then saveLettura, which copies the fields into the record and stores it
 * through ReadingsDAO, and then leaves the screen.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.content.ReadingExtraContentCensimentoFragment;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.services.LogService;

import java.util.ArrayList;
import java.util.List;

public class ExtraReadingActivity extends AppCompatActivity {
    /**
     * Contract found from the company id in onCreate. It stays null when no company id is found,
     * and then the minimum photo count is not enforced in either validateLettura or saveLettura.
     */
    private Appalto mContract;

    /**
     * Photo slots 1 to 3, where null means empty. A slot's number is the same value sent to and
     * read back from the camera as "callerid".
     */
    private LetturaFoto mPhoto1, mPhoto2, mPhoto3;
    private ImageButton mButtonPhoto1Take, mButtonPhoto2Take, mButtonPhoto3Take;
    private ImageButton mButtonPhoto1Delete, mButtonPhoto2Delete, mButtonPhoto3Delete;
    private ImageButton mButtonPhoto1View, mButtonPhoto2View, mButtonPhoto3View;
    private EditText mEditTextLettura, mEditTextMatricola, mEditTextCalibro, mEditTextCifreContatore, mEditTextMensola, mEditTextCap, mEditTextCity;
    private EditText mEditTextIsolato, mEditTextMessage;
    private EditText mEditTextAddress, mEditTextNumber1, mEditTextNumber2, mEditTextNumber3, mEditTextNumber4, mEditTextNumber5;
    /**
     * Source reading loaded from the LETTURA_ID extra. It may be null, and it is only used to
     * pre-fill the address fields of letturaExtra.
     */
    private Lettura lettura;
    /**
     * Record being built on this screen. A new instance is made on each onCreate and is shared
     * with the extra field fragments.
     */
    private LetturaExtra letturaExtra;
    private Ente ente;

    /**
     * Logs without a user message. The overload below lets a caller choose the message type, and
     * every handler in this class passes Alert.
     */
    protected void logException(Exception ex) {
        logException(ex, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception ex, UIHelper.MessageTypes messageType) {
        UIHelper.logException(this, ex, messageType);
    }

    /**
     * Intent extra keys. Both carry int ids, which onCreate passes to the load calls.
     */
    public static final String ENTE_ID = "ente_id";
    public static final String LETTURA_ID = "lettura_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_lettura);

        Log.d("GEA_LOG_DEBUG", "EXTRA_READING");

        // The company id is taken from the first entry of the reading list when it has one, and
        // otherwise from the current reading. When neither exists it stays 0, so no contract is
        // looked up.
        int company_id = 0;
        if (ReadingContext.listReadings != null && ReadingContext.listReadings.size() > 0)
            company_id = ReadingContext.listReadings.get(0).ente_id;
        else if (ReadingContext.getCurrentLettura() != null)
            company_id = ReadingContext.getCurrentLettura().ente_id;

        if (company_id > 0)
            this.mContract = CommonsDAO.getAppaltoByEnteId(company_id);

        Intent i = getIntent();
        // The ENTE_ID extra is needed in practice: letturaExtra.ente_id and both data cache
        // lookups in initView read this.ente.
        if (i.hasExtra(ENTE_ID))
            this.ente = Ente.load(Ente.class, i.getIntExtra(ENTE_ID, 0));

        if (i.hasExtra(LETTURA_ID))
            this.lettura = Lettura.load(Lettura.class, i.getIntExtra(LETTURA_ID, 0));

        // Only the address-related values that are non-null and non-empty are copied. An empty
        // civico on the source reading leaves letturaExtra.civico unset, so initView leaves that
        // field blank.
        letturaExtra = new LetturaExtra();
        letturaExtra.ente_id = this.ente.ente_id;
        letturaExtra.acc = "";
        if (this.lettura != null) {
            if (this.lettura.codice_utente > 0)
                letturaExtra.codice_utente = this.lettura.codice_utente;

            if (this.lettura.indirizzo != null && !this.lettura.indirizzo.isEmpty())
                letturaExtra.indirizzo = this.lettura.indirizzo;
            if (this.lettura.civico != null && !this.lettura.civico.isEmpty())
                letturaExtra.civico = this.lettura.civico;
            if (this.lettura.localita != null && !this.lettura.localita.isEmpty())
                letturaExtra.localita = this.lettura.localita;
            if (this.lettura.cap != null && !this.lettura.cap.isEmpty())
                letturaExtra.cap = this.lettura.cap;
        }

        // Must run after letturaExtra is filled, because initView reads its address values and
        // hands the same object to each fragment.
        initView();

        mEditTextLettura.requestFocus();
        UIHelper.focusAndKeyboard(this, mEditTextLettura);
        // The message field is the last input, so its keyboard action is Done instead of Next.
        mEditTextMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);

    }

    /**
     * The EditTexts are looked up first, then filled from letturaExtra, then the photo buttons are
     * wired and refreshed, then the fragments are added, and last the save button is bound.
     */
    private void initView() {
        mEditTextLettura = (EditText) findViewById(R.id.content_lettura_value);
        mEditTextMatricola = (EditText) findViewById(R.id.content_matricola_value);
        mEditTextCalibro = (EditText) findViewById(R.id.content_calibro_value);
        mEditTextMensola = (EditText) findViewById(R.id.content_mensola_value);
        mEditTextCity = (EditText) findViewById(R.id.content_localita_value);
        mEditTextCap = (EditText) findViewById(R.id.content_cap_value);
        mEditTextAddress = (EditText) findViewById(R.id.content_address_value);
        mEditTextCifreContatore = (EditText) findViewById(R.id.content_cifre_value);
        mEditTextIsolato = (EditText) findViewById(R.id.content_isolato);
        mEditTextNumber1 = (EditText) findViewById(R.id.content_number_value_1);
        mEditTextNumber2 = (EditText) findViewById(R.id.content_number_value_2);
        mEditTextNumber3 = (EditText) findViewById(R.id.content_number_value_3);
        mEditTextNumber4 = (EditText) findViewById(R.id.content_number_value_4);
        mEditTextNumber5 = (EditText) findViewById(R.id.content_number_value_5);
        mEditTextMessage = (EditText) findViewById(R.id.content_message_value);

        // Each field is filled only when the record holds a non-empty value. Otherwise the
        // layout's own content stays.
        if (letturaExtra.indirizzo != null && !letturaExtra.indirizzo.isEmpty()) {
            this.mEditTextAddress.setText(letturaExtra.indirizzo);
        }

        if (letturaExtra.civico != null && !letturaExtra.civico.isEmpty()) {
            this.mEditTextNumber1.setText(letturaExtra.civico);
        }

        if (letturaExtra.localita != null && !letturaExtra.localita.isEmpty()) {
            this.mEditTextCity.setText(letturaExtra.localita);
        }

        if (letturaExtra.cap != null && !letturaExtra.cap.isEmpty()) {
            this.mEditTextCap.setText(letturaExtra.cap);
        }

        // PHOTO
        setPhotoListener();
        // Must follow setPhotoListener, because it changes the visibility of the buttons that
        // method looks up. With every slot empty at start, only the take buttons stay visible.
        updatePhotoViewControls();

        // The acc field is always added and required. Fragments appear in the container in commit
        // order: acc, locazione, marca.
        // Fragments restored after recreation carry no letturaExtra, so they are replaced.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // The remove is committed as its own transaction before the new adds, so the container
            // ends up with one freshly configured fragment per field.
            if (restored instanceof ReadingExtraContentCensimentoFragment)
                getSupportFragmentManager().beginTransaction().remove(restored).commit();
        }
        // The acc field fragment is always added. Its FieldName tells the fragment which record
        // field it edits.
        ReadingConfigViewCensimento accConfigView = new ReadingConfigViewCensimento();
        accConfigView.Label = "acc";
        accConfigView.IsRequired = true;
        accConfigView.FieldName = "acc_nuova";
        ReadingExtraContentCensimentoFragment accFragment = ReadingExtraContentCensimentoFragment.newInstance(accConfigView);
        // Each fragment gets this same letturaExtra object, which is the one saveLettura later
        // stores.
        accFragment.lettura = this.letturaExtra;
        getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, accFragment).commit();

        // The locazione field is added only when the data cache returns a non-empty list of
        // locations for this ente.
        if (!ReadingDataCache.getLocazioniForSpinner(this.ente.ente_id, "NO_DATA").isEmpty()) {
            ReadingConfigViewCensimento locazioneConfigView = new ReadingConfigViewCensimento();
            locazioneConfigView.Label = "locazione";
            locazioneConfigView.IsRequired = true;
            locazioneConfigView.FieldName = "locazione_nuova";
            ReadingExtraContentCensimentoFragment locazioneFragment = ReadingExtraContentCensimentoFragment.newInstance(locazioneConfigView);
            locazioneFragment.lettura = this.letturaExtra;
            getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, locazioneFragment).commit();
        }

        // The marca field is added only when the catalogue list is non-empty for this ente and for
        // the category set in the field properties of "marca_nuova".
        if (!ReadingDataCache.getCataloghiForSpinner(this.ente.ente_id,
                ReadingHelper.getFieldProperties(this, "marca_nuova").CataloghiCategoria).isEmpty()) {
            ReadingConfigViewCensimento marcaConfigView = new ReadingConfigViewCensimento();
            marcaConfigView.Label = "marca";
            marcaConfigView.IsRequired = true;
            marcaConfigView.FieldName = "marca_nuova";
            ReadingExtraContentCensimentoFragment marcaFragment = ReadingExtraContentCensimentoFragment.newInstance(marcaConfigView);
            marcaFragment.lettura = this.letturaExtra;
            getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, marcaFragment).commit();
        }

        ImageButton mButtonSave = (ImageButton) findViewById(R.id.content_save);

        mButtonSave.setOnClickListener(mSaveListener);
    }

    /**
     * Save runs through saveAndConfirmLettura, so validation always comes before writing.
     */
    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveAndConfirmLettura();
        }
    };

    /**
     * Returns true only when the record was written. It returns false when no photo is set on a
     * contract that asks for photos, or when an exception was alerted.
     */
    public boolean saveLettura() {
        try {
            // Every text field is copied, so an empty field stores an empty string, not null.
            letturaExtra.lettura = mEditTextLettura.getText().toString();
            letturaExtra.matricola = mEditTextMatricola.getText().toString();
            letturaExtra.portata = mEditTextCalibro.getText().toString();
            // Mensola and isolato share one field joined by a pipe. For example "A" and "3" give
            // "A|3", and two empty fields give "|".
            letturaExtra.extra = mEditTextMensola.getText().toString() + "|" + mEditTextIsolato.getText().toString();
            letturaExtra.localita = mEditTextCity.getText().toString();
            letturaExtra.cap = mEditTextCap.getText().toString();
            letturaExtra.indirizzo = mEditTextAddress.getText().toString();
            // Classe is the calibro text with one leading "G" removed. For example "G4" gives "4"
            // and "4" stays "4".
            letturaExtra.classe = mEditTextCalibro.getText().toString() != null ?
                    mEditTextCalibro.getText().toString().startsWith("G") ?
                            mEditTextCalibro.getText().toString().substring(1) : mEditTextCalibro.getText().toString() : "";
            letturaExtra.cifre = mEditTextCifreContatore.getText().toString();
            letturaExtra.civico = mEditTextNumber1.getText().toString();
            letturaExtra.scala = mEditTextNumber2.getText().toString();
            letturaExtra.interno = mEditTextNumber3.getText().toString();
            letturaExtra.piano = mEditTextNumber4.getText().toString();
            letturaExtra.nota = mEditTextMessage.getText().toString();
            // The terminal number comes from the operator logged into AppContext.
            letturaExtra.terminale = AppContext.Letturista.letturista_numero;

            // Work, contract, progressive and sequence ids are taken from the current reading when
            // there is one. Otherwise the record keeps whatever values it already had.
            if (ReadingContext.getCurrentLettura() != null) {
                letturaExtra.lavorazione_id = ReadingContext.getCurrentLettura().lavorazione_id;
                letturaExtra.appalto_id = ReadingContext.getCurrentLettura().appalto_id;
                letturaExtra.progressivo = ReadingContext.getCurrentLettura().progressivo;
                letturaExtra.sequenza = ReadingContext.getCurrentLettura().sequenza;
            }

            // The GPS position is taken only when latitude is still null or empty, so a repeat
            // save on the same record keeps the first position.
            if (letturaExtra.latitudine == null || letturaExtra.latitudine.length() == 0) {
                letturaExtra.latitudine = String.valueOf(AppContext.gpsHelper.getLatitude());
                letturaExtra.longitudine = String.valueOf(AppContext.gpsHelper.getLongitude());
            }

            // FOTO: none is needed when the contract asks for none, as in validateLettura.
            if (mPhoto1 == null && mPhoto2 == null && mPhoto3 == null && mContract != null && mContract.extra_num_foto > 0) {
                return false;
            }

            if (letturaExtra.Fotos == null) {
                letturaExtra.Fotos = new ArrayList<>();
            }
            // The list is rebuilt from the slots on each save, so a photo deleted since the last
            // save is no longer listed. Photos keep slot order 1, 2, 3, skipping empty ones.
            letturaExtra.Fotos.clear();
            // A flag is set to 1 for each filled slot. This method does not reset a flag to 0.
            if (mPhoto1 != null) { letturaExtra.Fotos.add(mPhoto1); letturaExtra.flag_foto_1 = 1; }
            if (mPhoto2 != null) { letturaExtra.Fotos.add(mPhoto2); letturaExtra.flag_foto_2 = 1; }
            if (mPhoto3 != null) { letturaExtra.Fotos.add(mPhoto3); letturaExtra.flag_foto_3 = 1; }
            // Date and time are stamped at save time, not when the screen opened.
            letturaExtra.data_lettura = JavaHelper.getDateAsString();
            letturaExtra.ora_lettura = JavaHelper.getCurrentTimeString();

            // The return value is true only when this call is reached without an exception.
            ReadingsDAO.saveLetturaExtra(letturaExtra);

            return true;
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single warning. Reading,
     * matricola, calibro, locality, postcode, address and civico are required, while scala,
     * interno, piano and the note are optional.
     */
    private boolean validateLettura() {
        try {
            String message = "";

            if (JavaHelper.isNullOrEmpty(mEditTextLettura.getText().toString())) {
                message = getString(R.string.reading_error_no_reading);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextMatricola.getText().toString())) {
                message = getString(R.string.reading_error_no_matricola);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextCalibro.getText().toString())) {
                message = getString(R.string.reading_error_no_calibro);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextCity.getText().toString())) {
                message = getString(R.string.reading_error_no_place);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextCap.getText().toString())) {
                message = getString(R.string.reading_error_no_cap);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextAddress.getText().toString())) {
                message = getString(R.string.reading_error_no_address);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            if (JavaHelper.isNullOrEmpty(mEditTextNumber1.getText().toString())) {
                message = getString(R.string.reading_error_no_number);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            // Meter digits are optional, but when given they may be at most 3 characters. For
            // example "5" passes and "12345" is rejected.
            if (!JavaHelper.isNullOrEmpty(mEditTextCifreContatore.getText().toString())) {
                if (mEditTextCifreContatore.getText().toString().length() > 3) {
                    message = getString(R.string.reading_error_cifre_contatore);
                    UIHelper.showWarningAlert(this, message);
                    return false;
                }
            }

            // Verifica il numero minimo di foto richiesto dall'appalto
            int photo_count = 0;
            if (this.mPhoto1 != null) photo_count++;
            if (this.mPhoto2 != null) photo_count++;
            if (this.mPhoto3 != null) photo_count++;

            // The contract sets a minimum photo count. For example, with extra_num_foto 2 and only
            // slot 3 filled, photo_count is 1 and validation fails.
            if (this.mContract != null && this.mContract.extra_num_foto > photo_count) {
                message = getString(R.string.reading_error_no_photo);
                UIHelper.showWarningAlert(this, message);
                return false;
            }

            // Each fragment that is a ReadingExtraBaseFragment first saves its input and is then
            // validated. The loop returns false at the first fragment that fails, so later
            // fragments are not saved.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ReadingExtraBaseFragment) {
                    ((ReadingExtraBaseFragment) fragment).saveCurrentFragment();
                    if (!((ReadingExtraBaseFragment) fragment).validateData())
                        return false;
                }
            }

            return true;
        } catch (Exception ex) {
            // Any exception during validation shows an alert and counts as a failure.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
        return false;
    }

    /**
     * Does nothing after a failed validation or save, so the screen stays open with the user's
     * input.
     */
    public void saveAndConfirmLettura() {
        try {
            if (validateLettura())// dati completi
            {
                if (saveLettura())// salvata la lettura in lettura_extra
                {
                    LogService.geaLog(this, "GEA_LOG_DEBUG", "EXTRA done , save lettura done");
                    // This log call runs only after ReadingsDAO.saveLetturaExtra has returned
                    // without an exception.
                    LogHelper.logLetturaExtra(letturaExtra);

                    // Leaves the screen the way the back button does. No result intent is set
                    // here.
                    onBackPressed();
                }
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * One listener serves all nine photo buttons and dispatches by view id to view, delete or
     * take. A click whose id matches none of them does nothing.
     */
    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == mButtonPhoto1View.getId() ||
                    v.getId() == mButtonPhoto2View.getId() ||
                    v.getId() == mButtonPhoto3View.getId()) {
                photoBtnViewClick(v);
            } else if (v.getId() == mButtonPhoto1Delete.getId() ||
                    v.getId() == mButtonPhoto2Delete.getId() ||
                    v.getId() == mButtonPhoto3Delete.getId()) {
                photoBtnDeleteClick(v);
            } else if (v.getId() == mButtonPhoto1Take.getId() ||
                    v.getId() == mButtonPhoto2Take.getId() ||
                    v.getId() == mButtonPhoto3Take.getId()) {
                photoBtnCameraClick(v);
            }
        }
    };

    /**
     * Each slot's buttons are looked up inside that slot's own layout. Slot 1 uses the plain
     * button ids, and slots 2 and 3 use ids ending in 2 and 3.
     */
    private void setPhotoListener() {
        LinearLayout mLayoutPhoto1 = (LinearLayout) findViewById(R.id.layout_content_photo_1);
        LinearLayout mLayoutPhoto2 = (LinearLayout) findViewById(R.id.layout_content_photo_2);
        LinearLayout mLayoutPhoto3 = (LinearLayout) findViewById(R.id.layout_content_photo_3);

        mButtonPhoto1Take = (ImageButton) mLayoutPhoto1.findViewById(R.id.contentReadPhotoBtnCamera);
        mButtonPhoto1View = (ImageButton) mLayoutPhoto1.findViewById(R.id.contentReadPhotoBtnView);
        mButtonPhoto1Delete = (ImageButton) mLayoutPhoto1.findViewById(R.id.contentReadPhotoBtnDelete);

        mButtonPhoto2Take = (ImageButton) mLayoutPhoto2.findViewById(R.id.contentReadPhotoBtnCamera2);
        mButtonPhoto2View = (ImageButton) mLayoutPhoto2.findViewById(R.id.contentReadPhotoBtnView2);
        mButtonPhoto2Delete = (ImageButton) mLayoutPhoto2.findViewById(R.id.contentReadPhotoBtnDelete2);

        mButtonPhoto3Take = (ImageButton) mLayoutPhoto3.findViewById(R.id.contentReadPhotoBtnCamera3);
        mButtonPhoto3View = (ImageButton) mLayoutPhoto3.findViewById(R.id.contentReadPhotoBtnView3);
        mButtonPhoto3Delete = (ImageButton) mLayoutPhoto3.findViewById(R.id.contentReadPhotoBtnDelete3);

        mButtonPhoto1Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto1View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto1Delete.setOnClickListener(mPhotoClickListener);

        mButtonPhoto2Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto2View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto2Delete.setOnClickListener(mPhotoClickListener);

        mButtonPhoto3Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto3View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto3Delete.setOnClickListener(mPhotoClickListener);
    }

    // Aggiornamento dei bottoni in base alle foto esistenti e cancellabili
    private void updatePhotoViewControls() {
        // Anteprima
        mButtonPhoto1View.setVisibility(this.mPhoto1 != null ? View.VISIBLE : View.GONE);
        // Only the view and delete buttons are toggled. The take button stays visible, so a filled
        // slot can be shot again and is then replaced.
        mButtonPhoto1Delete.setVisibility(this.mPhoto1 != null ? View.VISIBLE : View.GONE);

        mButtonPhoto2View.setVisibility(this.mPhoto2 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto2Delete.setVisibility(this.mPhoto2 != null ? View.VISIBLE : View.GONE);

        mButtonPhoto3View.setVisibility(this.mPhoto3 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto3Delete.setVisibility(this.mPhoto3 != null ? View.VISIBLE : View.GONE);
    }

    // Anteprima della foto
    private void photoBtnViewClick(View v) {
        // The photo is chosen by matching the clicked view id to a slot. The preview opens only
        // when that slot holds a photo, and it gets an empty title plus the stored file path.
        try {
            LetturaFoto foto = null;
            if (v.getId() == mButtonPhoto1View.getId())
                foto = mPhoto1;
            else if (v.getId() == mButtonPhoto2View.getId())
                foto = mPhoto2;
            else if (v.getId() == mButtonPhoto3View.getId())
                foto = mPhoto3;

            if (foto != null) {
                Intent i = new Intent(this, PhotoPreviewActivity.class);
                String title = "";
                i.putExtra("title", title);

                i.putExtra("filepath", foto.percorso_file);
                startActivity(i);
            }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Only the slot reference is cleared here. The photo leaves letturaExtra.Fotos at the next
     * saveLettura, because that method rebuilds the list.
     */
    private void photoBtnDeleteClick(View v) {
        try {
            if (v.getId() == mButtonPhoto1Delete.getId())
                this.mPhoto1 = null;
            else if (v.getId() == mButtonPhoto2Delete.getId())
                this.mPhoto2 = null;
            else if (v.getId() == mButtonPhoto3Delete.getId())
                this.mPhoto3 = null;

            // Aggiorna i bottoni
            updatePhotoViewControls();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    // Prendi una foto con la fotocamera
    private void photoBtnCameraClick(View v) {
        // Matricola is needed first because both the photo title and the file name are built from
        // it.
        if (JavaHelper.isNullOrEmpty(mEditTextMatricola.getText().toString())) {
            String message = getString(R.string.reading_error_no_matricola_before_photo);
            UIHelper.showWarningAlert(this, message);
            return;
        }

        try {
            // Parametri passati alla fotocamera
            int photoIndex = 0;
            // photoIndex stays 0 if the view matches none of the take buttons. In that case
            // onActivityResult stores the result in no slot.
            if (v.getId() == mButtonPhoto1Take.getId())
                photoIndex = 1;
            else if (v.getId() == mButtonPhoto2Take.getId())
                photoIndex = 2;
            else if (v.getId() == mButtonPhoto3Take.getId())
                photoIndex = 3;

            // The current matricola text is copied into the record before the file name is built,
            // so the name matches what is on screen now.
            letturaExtra.matricola = mEditTextMatricola.getText().toString();

            Intent i;
            // The Camera2 activity is used on API 22 (LOLLIPOP_MR1) and later, and the older
            // camera activity below that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                i = new Intent(this, Camera2Activity.class);
            else
                i = new Intent(this, CameraActivity.class);

            Log.d("LOG_READING_CONTENT", "PHOTO BUTTON CLICKED");
            i.putExtra("previewonly", false);
            // For example, matricola "AB12" and slot 2 give the title "extra_letture" followed by
            // "AB12_2".
            String title = "extra_letture" + letturaExtra.matricola + "_" + photoIndex;
            i.putExtra("title", title);
            i.putExtra("photores", 0);
            // The slot number is also sent as "callerid". onActivityResult reads "callerid" from
            // the result to decide which slot receives the photo.
            i.putExtra("callerid", photoIndex);
            String fileName = ReadingHelper.getPhotoFileNameExtra(letturaExtra, photoIndex);
            i.putExtra("filename", fileName);
            i.putExtra("addtimestampoverlay", true);
            startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Risultato dalla fotocamera; l'indice della foto arriva in "callerid"
            if (requestCode == AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA) {
                // A cancelled or failed capture, or a result with no data, is ignored, and the
                // slot keeps its previous photo.
                if (data != null && resultCode == RESULT_OK) {
                    // Salva i riferimenti della foto
                    String photoPath = data.getStringExtra("filePath");
                    // The result keys are "filePath", "fileName" and "callerid", spelled
                    // differently from the "filename" extra sent in the request.
                    int photoIndex = data.getIntExtra("callerid", 0);

                    LetturaFoto foto = null;
                    // A photo is accepted only when its file exists and is larger than 5120 bytes.
                    // For example, a 4000-byte file shows the redo message and leaves the slot
                    // unchanged.
                    if (UtilityHelper.checkExistsFile(this, photoPath) && UtilityHelper.getSizeFile(this, photoPath) > 5120L)
                    // Istanza, array e indice
                    {
                        foto = new LetturaFoto();
                        // The photo id comes from the current time in milliseconds.
                        foto.foto_id = System.currentTimeMillis();
                        // The first accepted photo gives the record a time-based lettura_extra_id
                        // when it has none. Later photos reuse that id, so all photos on this
                        // screen point to the same record.
                        if (this.letturaExtra.lettura_extra_id == 0)
                            letturaExtra.lettura_extra_id = (int) System.currentTimeMillis();
                        foto.lettura_id = letturaExtra.lettura_extra_id;
                    } else {
                        UIHelper.showMessage(this, getResources().getString(R.string.alert_photo_redo_title), getResources().getString(R.string.alert_photo_redo_text));
                    }

                    if (foto != null) {
                        foto.nome_file = data.getStringExtra("fileName");
                        foto.percorso_file = data.getStringExtra("filePath");
                        Log.d("GEA_LOG_DEBUG", "photo saved, path " + foto.percorso_file + " and name= " + foto.nome_file);

                        foto.indice_foto = photoIndex;

                        // Index 0 or any value outside 1 to 3 falls to the default case, so the
                        // photo object is built but stored in no slot.
                        switch (photoIndex) {
                            case 1:
                                this.mPhoto1 = foto;
                                break;
                            case 2:
                                this.mPhoto2 = foto;
                                break;
                            case 3:
                                this.mPhoto3 = foto;
                                break;
                            default:
                                break;
                        }

                        // Aggiorna i bottoni
                        updatePhotoViewControls();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while handling the result shows an alert. A slot is only set when the
            // photo is fully built, so an exception before that leaves it as it was.
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
}
