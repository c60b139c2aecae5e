/*
 * Creates or edits a single punto presa record for a gas ("G") or water ("A") configuration,
 * including its code, notes, photos, position and an optional dynamic form. onCreate loads the
 * configuration and the record, chooses the layout and binds the views. The barcode, map and
 * camera screens send their results back through onActivityResult. Saving runs checkErrors first.
 * For a new record it then fixes the code, moves the photo folder, writes the record and form, and
 * opens PuntoErogazioneActivity. Going back deletes any photos taken during this visit, and delete
 * marks the record and its erogazione points as cancelled instead of removing them.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.form.FormFragment;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.adapter.PhotosRecyclerAdapter;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.StorageEngine;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.imager.ImagerScanner;
import it.fenletec.gea5.services.LogService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the scanner listener so that codes read by the built-in imager can fill the code
 * field in water mode.
 */
public class PuntoPresaActivity extends BaseActivity implements ImagerScanner.ImagerScannerListener {
    private static final String TAG = PuntoPresaActivity.class.toString();

    /**
     * Intent extra key holding the id of the ConfigurazioneCensimentoPrese as a long; if the extra
     * is missing, 0 is used.
     */
    public static final String PARAM_CONFIGURAZIONE = "configurazione";

    private EditText codicePresaText;
    private EditText noteText;
    private TextView photosError;
    private TextView gpsError;
    private Switch riapposizioneSwitch;

    private RecyclerView photosRecyclerView;
    private Spinner diametroSpinner;
    private Spinner dispositivoSpinner;
    private Switch dielettricoSwitch;

    /**
     * Only the photos shot during this visit, collected in onActivityResult, so onBackPressed can
     * remove them. Photos already in the folder when the screen opened are not listed here.
     */
    private List<File> newPhotos = new ArrayList();
    private PhotosRecyclerAdapter photosAdapter;
    private File photosFolder;
    /**
     * Folder name taken from the record when the screen opens; for a new record this happens
     * before its code is known, which is why saving renames the folder afterwards.
     */
    private String photosFolderName;

    private PuntoPresa presa;
    private ConfigurazioneCensimentoPrese configurazione;
    /**
     * True when no punto_presa_id extra was passed; after a save it decides whether to continue to
     * the erogazione screen.
     */
    private boolean isNew;

    private ImagerScanner imagerScanner;
    private FormFragment formFragment;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Recupero configurazione
        configurazione = ConfigurazioneCensimentoPrese.load(ConfigurazioneCensimentoPrese.class, this.getIntent().getLongExtra(PARAM_CONFIGURAZIONE, 0));

        // Fornitura specifica
        switch(configurazione.fornitura){
            case "G":
                setContentView(R.layout.activity_punto_presa_g);
                break;
            case "A":
                setContentView(R.layout.activity_punto_presa_a);
                break;
            default:
                Toast.makeText(this, "Impossibile trovare la fornitura richiesta.", Toast.LENGTH_SHORT).show();
                return;
        }

        // Recupero dati
        if (this.getIntent().hasExtra("punto_presa_id")){
            this.presa = PreseDAO.getPuntoPresaById(this.getIntent().getStringExtra("punto_presa_id"));
            this.isNew = false;
        } else {
            this.presa = new PuntoPresa(configurazione);
            this.isNew = true;
        }

        // Inizializzazione cartella
        this.photosFolderName = presa.getPhotosFolderName();
        // The folder is created on first use, so listFiles below reads an existing directory.
        this.photosFolder = AppContext.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        // Collegamento al layout
        codicePresaText = (EditText) findViewById(R.id.codicePresaText);
        codicePresaText.setText(presa.punto_presa_id);
        codicePresaText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error that checkErrors put on the field as soon as the user edits the
                // code.
                codicePresaText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        noteText = (EditText) findViewById(R.id.noteText);
        photosError = (TextView) findViewById(R.id.photosError);
        gpsError = (TextView) findViewById(R.id.gpsError);
        riapposizioneSwitch = (Switch) findViewById(R.id.riapposizioneSwitch);
        riapposizioneSwitch.setChecked(presa.riapposizione);

        // Collega la lista delle foto già scattate
        List<File> photos = new ArrayList<>();
        // Only plain files count as existing photos; subdirectories are skipped.
        for (File file : photosFolder.listFiles()){
            if (!file.isDirectory()){
                photos.add(file);
            }
        }
        photosRecyclerView = (RecyclerView) findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        photosAdapter = new PhotosRecyclerAdapter(photos, false);
        photosRecyclerView.setAdapter(photosAdapter);

        // Se in modalità modifica
        if (presa.punto_presa_id != null) {
            codicePresaText.setEnabled(false);
            noteText.setText(presa.note);

            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);

            // Non è possibile modificare il barcode dell'acqua
            if (configurazione.fornitura.equals("A")) {
                findViewById(R.id.barCodeButton).setEnabled(false);
            }
        }

        switch (configurazione.fornitura) {
            case "G":
                // Imposta dati Gas

                // Diametro
                List<Catalogo> diametri = new Select().from(Catalogo.class).where("ente_id = 0").and("nome_campo = 'diametro'").execute();
                diametroSpinner = (Spinner) findViewById(R.id.diametroSpinner);
                diametroSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, diametri));
                if(presa.catalogo_id != null) {
                    // Selects the catalogue entry whose catalogo_id matches the stored one; if
                    // none matches, the spinner keeps its default selection.
                    for (int i = 0; i < diametri.size(); i++) {
                        if (diametri.get(i).catalogo_id == (int) presa.catalogo_id) {
                            diametroSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                // Dispositivo
                final String[] elementi = {"", "Stabilizzatore", "Riduttore", "Apparecchio non identificato"};
                dispositivoSpinner = (Spinner) findViewById(R.id.dispositivoSpinner);
                dispositivoSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, elementi));
                for (int i = 0; i < elementi.length; i++) {
                    // Picks the entry equal to the stored device; when nothing matches, the
                    // selection is left unchanged.
                    if ((elementi[i] == null && presa.dispositivo == null) || (elementi[i] != null && elementi[i].equals(presa.dispositivo))) {
                        dispositivoSpinner.setSelection(i);
                        break;
                    }
                }

                // Dielettrico
                dielettricoSwitch = (Switch) findViewById(R.id.dielettricoSwitch);
                dielettricoSwitch.setChecked(presa.dielettrico);

                break;

            case "A":
                // Imposta dati Acqua
                imagerScanner = new ImagerScanner(this, this);
                break;
        }

        // Collegamento al fragment del form
        if (configurazione.punto_presa_form_id != null && configurazione.punto_presa_form_id > 0){
            formFragment = (FormFragment) getSupportFragmentManager().findFragmentById(R.id.formContainer);
            // Reuses a fragment already in the container instead of adding a second one.
            if (formFragment == null) {
                formFragment = FormFragment.newInstance(presa.getId(), presa.punto_presa_id, PuntoPresa.class, configurazione.ente_id, CommonsDAO.getForm(configurazione.punto_presa_form_id).getId(), false);
                getSupportFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
            }
        }

        LogHelper.logActivityNavigation(PuntoPresaActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A scanned code only fills the text field; the record gets it in onSaveButtonClicked.
            case AppConsts.ActivityRequestTypes.REQ_BARCODE:
                if (resultCode == RESULT_OK) {
                    codicePresaText.setText(data.getStringExtra("result"));
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_GEOLOCATION:
                if (resultCode == RESULT_OK) {
                    // The chosen point is stored as latitudine/longitudine, defaulting to 0, which
                    // the GPS checks treat as "not set".
                    this.presa.latitudine = data.getDoubleExtra("target_lat", 0);
                    this.presa.longitudine = data.getDoubleExtra("target_long", 0);
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA:
                if (resultCode == RESULT_OK) {
                    File photo = new File(data.getStringExtra("filePath"));
                    // Recorded in newPhotos so that backing out deletes it, and shown at once in
                    // the grid.
                    newPhotos.add(photo);
                    photosAdapter.add(photo);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Discards only this visit's photos; the record and any earlier photos stay untouched.
        for (File photo : newPhotos) {
            photo.delete();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and sent to onBackPressed; other keys go to the scanner when
        // one exists, otherwise they are reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        if (imagerScanner != null) {
            return imagerScanner.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imagerScanner != null) {
            imagerScanner.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imagerScanner != null) {
            imagerScanner.onPause();
        }
    }

    public void onBarCodeButtonClicked(View view) {
        startActivityForResult(
                new Intent(this, QrCodeActivity.class),
                AppConsts.ActivityRequestTypes.REQ_BARCODE
        );
    }

    public void onBackButtonClicked (View view){
        onBackPressed();
    }

    public void onDeleteButtonClicked (View view){
        // Verificare la presenza di punti di erogazione associati già associati ad un campo contatore
        final List<PuntoErogazione> puntiErogazione = PreseDAO.getPuntiErogazioneByPresaId(this.presa.punto_presa_id, null, false);

        for (PuntoErogazione puntoErogazione : puntiErogazione){
            if (puntoErogazione.campo_collegato != null){
                new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("Impossibile eliminare questo punto presa: alcuni dei suoi punti di erogazione sono già stati associati al corrispettivo contatore.")
                        .show();
                return;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto presa e tutti i suoi punti di erogazione?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A single timestamp is shared, so the record and all its points carry the
                    // same cancellation time.
                    Date now = new Date();

                    // Soft delete: each row keeps existing, gets a cancellation date and is
                    // flagged as modified.
                    for (PuntoErogazione puntoErogazione : puntiErogazione) {
                        puntoErogazione.data_ora_cancellazione = now;
                        puntoErogazione.modificato = true;
                        puntoErogazione.save();
                    }

                    this.presa.data_ora_cancellazione = now;
                    this.presa.modificato = true;
                    this.presa.save();

                    Log.d(TAG, "Eliminazione punto presa con id: " + this.presa.punto_presa_id);

                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void onGpsButtonClicked (View view){
        gpsError.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(this, MapActivity.class);
        // The current position is passed only when both coordinates are non-zero, so the map can
        // open on it; otherwise it opens without a target.
        if (this.presa != null && this.presa.latitudine != 0 && this.presa.longitudine != 0){
            intent.putExtra("target_lat", this.presa.latitudine);
            intent.putExtra("target_long", this.presa.longitudine);
        }
        startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_GEOLOCATION);
    }

    public void onPhotoButtonClicked (View view){
        // The limit counts every photo in the grid, old and new; for example, with 6 photos the
        // button only shows the error.
        if (photosAdapter.getItemCount() >= 6) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText("Hai raggiunto il numero massimo di foto disponibili.");
            return;
        }

        photosError.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(this, Camera2Activity.class);
        // Asks the camera for a timestamp overlay and to save into this record's folder, whose
        // path comes back as "filePath".
        intent.putExtra("addtimestampoverlay", true);
        intent.putExtra("folder", photosFolderName);
        startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA);
    }

    public void onSaveButtonClicked (View view){
        // checkErrors returns true when something is wrong, so nothing is saved in that case.
        if (!checkErrors()) {
            // Salvataggio dati principali
            if (JavaHelper.isNullOrEmpty(presa.punto_presa_id)) {
                presa.punto_presa_id = codicePresaText.getText().toString();

                // Spostamento cartella foto
                File targetFolder = AppContext.StorageEngine.getExternalDirectory(this, presa.getPhotosFolderName());
                // Una cartella residua di un punto presa cancellato con lo stesso codice viene rimossa
                if (targetFolder.exists()) {
                    StorageEngine.deleteRecursive(targetFolder);
                }
                photosFolder.renameTo(targetFolder);

                // Se esiste un punto presa con lo stesso codice, verificare se è già stato cancellato ed in tal caso procedere con dell'eliminazione
                PuntoPresa p = PreseDAO.getPuntoPresaById(this.codicePresaText.getText().toString());
                if (p != null) {
                    p.delete();
                }

                // Log di sistema
                LogHelper.logPuntoPresa(presa);
                LogService.geaLog(this, TAG, "Salvataggio nuovo punto presa con id: " + presa.punto_presa_id);
            }

            switch (configurazione.fornitura){
                case "G":
                    // Dati Gas
                    presa.dielettrico = dielettricoSwitch.isChecked();
                    presa.dispositivo = (String) dispositivoSpinner.getSelectedItem();
                    presa.catalogo_id = ((Catalogo)diametroSpinner.getSelectedItem()).catalogo_id;
                    break;

                default:
                    break;
            }

            // The save time and the device GPS fix at that moment are stored apart from the
            // manually chosen latitudine/longitudine.
            presa.data_ora = new Date();
            presa.gps_accuratezza = AppContext.gpsHelper.getAccuracy();
            presa.gps_altitudine = AppContext.gpsHelper.getAltitude();
            presa.gps_latitudine = AppContext.gpsHelper.getLatitude();
            presa.gps_longitudine = AppContext.gpsHelper.getLongitude();
            presa.modificato = true;
            // Notes that are blank after trimming are stored as null.
            presa.note = noteText.getText().toString().trim().isEmpty() ? null : noteText.getText().toString().trim();
            presa.riapposizione = riapposizioneSwitch.isChecked();
            presa.save();

            // The form is saved after the record, using the code now assigned to it.
            if (formFragment != null){
                formFragment.setExternalEntityId(presa.punto_presa_id);
                formFragment.saveCurrentFragment();
            }

            // New records go on to their first erogazione point; in both cases this screen reports
            // OK and closes.
            if (this.isNew) {
                // Passaggio al punto di erogazione
                Intent intent = new Intent(this, PuntoErogazioneActivity.class);
                intent.putExtra("punto_presa_id", this.presa.punto_presa_id);
                startActivity(intent);
            }
            setResult(RESULT_OK);

            finish();
        }
    }

    /**
     * Returns true if any check fails. Every check runs, so all errors show together. Only the
     * first failing code check sets the field error, in this order: empty, active duplicate,
     * unknown fascetta, pattern mismatch.
     */
    private boolean checkErrors() {
        // Verificare err. campo codice punto presa
        boolean errors = false;

        // The code is validated only while the record has none, since existing codes are locked.
        if (JavaHelper.isNullOrEmpty(presa.punto_presa_id)) {
            String id = codicePresaText.getText().toString();

            PuntoPresa p = PreseDAO.getPuntoPresaById(id);

            if (id.isEmpty()) {
                // Campo vuoto
                codicePresaText.setError("Questo campo è obbligatorio.");
                errors = true;

            } else if (p != null && p.data_ora_cancellazione == null) {
                // Esiste già un punto presa con lo stesso codice
                codicePresaText.setError("Esiste già una presa con questo codice.");
                errors = true;

            } else if (configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(id, "P")) {
                codicePresaText.setError("Codice fascetta non riconosciuto.");
                errors = true;

            } else if (!JavaHelper.isNullOrEmpty(configurazione.regola_punto_presa_id) && !codicePresaText.getText().toString().matches(configurazione.regola_punto_presa_id)) {
                // Codice non conforme alla regola
                codicePresaText.setError("Formato campo non corretto.");
                errors = true;
            }
        }

        // Verificare GPS
        if (configurazione.flag_gps_manuale && (this.presa.latitudine == 0 || this.presa.longitudine == 0)) {
            gpsError.setVisibility(View.VISIBLE);
            gpsError.setText("La posizione GPS è obbligatoria");
            errors = true;
        }

        // Verificare se ci sono un tot numero di foto
        File[] photos = this.photosFolder.listFiles();
        if (photos.length < configurazione.foto_punto_presa) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_presa));
            errors = true;
        }

        // The form's own validation shows its errors and blocks the save.
        if (formFragment != null && !formFragment.validateData()){
            errors = true;
        }

        return errors;
    }

    @Override
    public void scannerResult(String barcodeID, String codeName, String codeResult) {
        // Scanned codes fill the field only while the record has no code yet; the update is run on
        // the UI thread, where views may be changed.
        if (this.presa.punto_presa_id == null) {
            PuntoPresaActivity.this.runOnUiThread(() -> codicePresaText.setText(codeResult));
        }
    }

    /**
     * Scanner start and stop results are not used.
     */
    @Override
    public void scannerStarted(boolean result) {}

    @Override
    public void scannerStopped(boolean result) {}
}
