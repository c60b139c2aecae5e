/*
 * Screen for creating or editing a PuntoErogazione that belongs to a PuntoPresa, shaped by the
 * ConfigurazioneCensimentoPrese found for the presa's ente and fornitura. onCreate loads an
 * existing record from the "punto_erogazione_id" extra, or builds a new one from "punto_presa_id".
 * It picks the "G" or "A" layout and wires the text fields, the type and grid spinners (G only),
 * the photo grid backed by a folder on disk, an optional FormFragment and the hardware
 * ImagerScanner. Saving runs onSaveButtonClicked, then checkErrors, then an optional confirmation,
 * then save. save writes the widget values into erogazione and, for a new record, moves the photo
 * folder to the name derived from the new code. Photos taken in this session are remembered in
 * newPhotos so that leaving with back removes them.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.form.FormFragment;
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
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.imager.ImagerScanner;
import it.fenletec.gea5.services.LogService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Receives hardware scan results through ImagerScannerListener. Its fields are filled in onCreate
 * and then read by the click, result and scanner handlers.
 */
public class PuntoErogazioneActivity extends BaseActivity implements ImagerScanner.ImagerScannerListener {

    private static final String TAG = PuntoErogazioneActivity.class.toString();

    /**
     * Request code for a barcode scan whose result goes into the linked field.
     * AppConsts.ActivityRequestTypes.REQ_BARCODE is used for scans that fill the erogazione code.
     */
    private static final int REQ_BARCODE_CAMPO_COLLEGATO = 1;

    private PuntoErogazione erogazione;
    private ConfigurazioneCensimentoPrese configurazione;
    private EditText campoCollegatoText;
    private EditText codiceErogazioneText;
    private EditText noteText;
    private TextView rigaColonnaError;
    private TextView photosError;
    private ImagerScanner imagerScanner;
    private PhotosRecyclerAdapter photosAdapter;
    /**
     * Files captured by the camera during this visit only. Photos already in the folder are never
     * added here, so onBackPressed deletes just the unsaved new shots.
     */
    private List<File> newPhotos = new ArrayList<>();
    /**
     * True when the screen was opened with "punto_presa_id" only. It decides whether save offers
     * to create another record or returns RESULT_OK.
     */
    private boolean isNew;
    private Switch riapposizioneSwitch;
    private FormFragment formFragment;
    /**
     * Folder holding this record's photos. For a new record it is renamed in save once the code is
     * known.
     */
    private File photosFolder;
    private String photosFolderName;
    private Spinner tipoSpinner;
    private Spinner colonnaSpinner;
    private Spinner rigaSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PuntoPresa presa;
        // The two entry modes: edit an existing erogazione found by id, or create a new one for a
        // presa. Both need the configuration to choose the layout and the rules.
        if (getIntent().hasExtra("punto_erogazione_id")) {
            erogazione = PreseDAO.getPuntoErogazioneById(getIntent().getStringExtra("punto_erogazione_id"));
            presa = PreseDAO.getPuntoPresaById(erogazione.punto_presa_id);
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(presa.ente_id, presa.fornitura);
            isNew = false;
        } else {
            presa = PreseDAO.getPuntoPresaById(getIntent().getStringExtra("punto_presa_id"));
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(presa.ente_id, presa.fornitura);
            erogazione = new PuntoErogazione(presa, configurazione);
            isNew = true;
        }

        // The folder is created before the layout is chosen, because the photo grid and
        // checkErrors both list its files.
        photosFolderName = erogazione.getPhotosFolderName();
        photosFolder = AppContext.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        // Only fornitura "G" or "A" has a layout. Any other value shows a toast and closes the
        // screen, and the return stops findViewById from running with no content view set.
        switch (configurazione.fornitura) {
            case "G":
                setContentView(R.layout.activity_punto_erogazione_g);
                break;
            case "A":
                setContentView(R.layout.activity_punto_erogazione_a);
                break;
            default:
                Toast.makeText(this, "Impossibile trovare la fornitura richiesta.", Toast.LENGTH_SHORT).show();
                finish();
                return;
        }

        // When the linked field is hidden, campoCollegatoText stays null. Every later use is
        // therefore guarded by mostra_campo_collegamento.
        if (!configurazione.mostra_campo_collegamento) {
            findViewById(R.id.campoCollegaotContainer).setVisibility(View.GONE);
        } else {
            TextView campoCollegatoLabel = findViewById(R.id.campoCollegatoLabel);
            // The label shows the configured field name, which is also used as the column name
            // when looking up Lettura in onSaveButtonClicked.
            campoCollegatoLabel.setText(configurazione.campo_collegamento + ":");

            campoCollegatoText = findViewById(R.id.campoCollegatoText);
            campoCollegatoText.setText(erogazione.campo_collegato);
            campoCollegatoText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Typing clears the "required" error that checkErrors may have set on this
                    // field.
                    campoCollegatoText.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        EditText codicePresaText = findViewById(R.id.codicePresaText);
        codicePresaText.setText(erogazione.punto_presa_id);

        codiceErogazioneText = findViewById(R.id.codiceErogazioneText);
        codiceErogazioneText.setText(erogazione.punto_erogazione_id);
        codiceErogazioneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing clears any validation error left by checkErrors on the code field.
                codiceErogazioneText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        noteText = findViewById(R.id.noteText);
        photosError = findViewById(R.id.photosError);

        riapposizioneSwitch = findViewById(R.id.riapposizioneSwitch);
        riapposizioneSwitch.setChecked(erogazione.riapposizione);

        ImageButton barCodeButton = findViewById(R.id.barCodeButton);

        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid starts with every file already in the folder. This count, plus photos added
        // later, is what the six-photo limit in onPhotoButtonClicked checks.
        photosAdapter = new PhotosRecyclerAdapter(new ArrayList<>(Arrays.asList(photosFolder.listFiles())), false);
        photosRecyclerView.setAdapter(photosAdapter);

        // A record that already has a code is locked: the code can't be edited, the note is loaded
        // and delete becomes available. For fornitura "A" the code barcode button is also
        // disabled.
        if (erogazione.punto_erogazione_id != null) {
            codiceErogazioneText.setEnabled(false);
            noteText.setText(erogazione.note);
            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
            if (presa.fornitura.equals("A")) {
                barCodeButton.setEnabled(false);
            }
        }

        switch (configurazione.fornitura) {
            case "G":
                // The position of each label is the stored tipo minus one. For example, "PDR +
                // Raccordo" is index 1 and is saved as tipo 2.
                String[] types = new String[] {
                        "PDR + Contatore", "PDR + Raccordo", "Predisposizione + Tappo", "Manicotto tappato"
                };
                tipoSpinner = findViewById(R.id.tipoSpinner);

                tipoSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));

                if (configurazione.mostra_campo_collegamento) {
                    ImageButton campoCollegatoBarCodeButton = findViewById(R.id.campoCollegatoBarCodeButton);
                    // Only the first type ("PDR + Contatore", index 0) uses the linked field.
                    // Choosing any other type disables the field and its barcode button and clears
                    // the text.
                    tipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                            if (index == 0) {
                                campoCollegatoBarCodeButton.setEnabled(true);
                                campoCollegatoText.setEnabled(true);
                            } else {
                                campoCollegatoBarCodeButton.setEnabled(false);
                                campoCollegatoText.setEnabled(false);
                                campoCollegatoText.setText(null);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }

                if (erogazione.tipo != null) {
                    // tipo is 1-based, so tipo 3 selects index 2, "Predisposizione + Tappo".
                    tipoSpinner.setSelection(erogazione.tipo - 1);
                }

                rigaColonnaError = findViewById(R.id.rigaColonnaError);
                // Builds the 101 values from -50 to 50 in order, so the index of a value is value
                // + 50. For example, -3 is at index 47 and 0 is at index 50.
                List<Integer> righeColonne = new ArrayList<>(ContiguousSet.create(
                        Range.closed(-50, 50),
                        DiscreteDomain.integers()
                ));

                colonnaSpinner = findViewById(R.id.colonnaSpinner);
                colonnaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, righeColonne));
                colonnaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                        rigaColonnaError.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // A "colonna" extra, sent by save when the user chooses to add another record,
                // takes priority. Next comes the stored value, and otherwise index 50, which is 0.
                if (getIntent().hasExtra("colonna")) {
                    colonnaSpinner.setSelection(righeColonne.indexOf(getIntent().getIntExtra("colonna", 0)));
                } else {
                    if (erogazione.colonna != null) {
                        colonnaSpinner.setSelection(righeColonne.indexOf(erogazione.colonna));
                    } else {
                        colonnaSpinner.setSelection(50);
                    }
                }

                rigaSpinner = findViewById(R.id.rigaSpinner);
                rigaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, righeColonne));
                rigaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                        rigaColonnaError.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Same order of precedence as the column: the "riga" extra, then the stored riga,
                // then index 50 (value 0).
                if (getIntent().hasExtra("riga")) {
                    rigaSpinner.setSelection(righeColonne.indexOf(getIntent().getIntExtra("riga", 0)));
                } else {
                    if (erogazione.riga != null) {
                        rigaSpinner.setSelection(righeColonne.indexOf(erogazione.riga));
                    } else {
                        rigaSpinner.setSelection(50);
                    }
                }
                break;
        }

        // The form appears only for a positive form id. findFragmentById reuses a fragment that
        // survived recreation, so the form is not added twice.
        if (configurazione.punto_erogazione_form_id != null && configurazione.punto_erogazione_form_id > 0) {
            formFragment = (FormFragment) getSupportFragmentManager().findFragmentById(R.id.formContainer);
            if (formFragment == null) {
                formFragment = FormFragment.newInstance(
                        erogazione.getId(),
                        erogazione.punto_erogazione_id,
                        PuntoErogazione.class,
                        configurazione.ente_id,
                        CommonsDAO.getForm(configurazione.punto_erogazione_form_id).getId(),
                        false
                );

                getSupportFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
            }
        }

        // The scanner is created last, after all views exist, because its callbacks write into the
        // text fields.
        imagerScanner = new ImagerScanner(this, this);

        LogHelper.logActivityNavigation(PuntoErogazioneActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends each result to the field that started it: the linked field, the erogazione code,
        // or a new photo path from the camera. Unknown codes go to the superclass.
        switch (requestCode) {
            case REQ_BARCODE_CAMPO_COLLEGATO:
                if (resultCode == RESULT_OK) {
                    campoCollegatoText.setText(data.getStringExtra("result"));
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_BARCODE:
                if (resultCode == RESULT_OK) {
                    codiceErogazioneText.setText(data.getStringExtra("result"));
                }
                break;
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The new photo goes both into newPhotos, so it can be deleted on back, and
                    // into the adapter, so it counts toward the limit at once.
                    File photo = new File(data.getStringExtra("filePath"));
                    newPhotos.add(photo);
                    photosAdapter.add(photo);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back abandons the edit without saving, so only this session's photos are deleted. Files
        // that were already in the folder are kept.
        for (File photo : newPhotos) {
            photo.delete();
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed so new photos are still cleaned up. All other
        // keys are passed to the scanner's onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return imagerScanner.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is resumed and paused together with the activity.
        imagerScanner.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        imagerScanner.onPause();
    }

    public void onBarCodeButtonClicked(View v) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_BARCODE);
    }

    public void onCampoCollegatoBarCodeButtonClicked(View v) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(intent, REQ_BARCODE_CAMPO_COLLEGATO);
    }

    public void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * Deletion is logical: it sets data_ora_cancellazione and modificato and saves the row.
     * checkErrors treats a record marked this way as a free code that can be reused.
     */
    public void onDeleteButtonClicked(View v) {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto di erogazione?")
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    erogazione.data_ora_cancellazione = new Date();
                    erogazione.modificato = true;
                    erogazione.save();
                    Log.d(TAG, "Eliminazione punto di erogazione con id: " + erogazione.punto_erogazione_id);
                    dialogInterface.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .show();
    }

    public void onPhotoButtonClicked(View v) {
        // At most six photos, counting existing and new grid items together. When the limit is
        // reached the camera is not opened.
        if (photosAdapter.getItemCount() >= 6) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText("Hai raggiunto il numero massimo di foto disponibili.");
            return;
        }

        photosError.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, Camera2Activity.class);
        // Asks the camera for a timestamp overlay and tells it to save into this record's folder.
        // The returned "filePath" is handled in onActivityResult.
        intent.putExtra("addtimestampoverlay", true);
        intent.putExtra("folder", photosFolderName);
        startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_CAMERA);
    }

    public void onSaveButtonClicked(View v) {
        // Save stops if any check fails. Each failing widget already shows its own error.
        if (checkErrors()) {
            return;
        }

        String campoCollegato = null;
        if (configurazione.mostra_campo_collegamento) {
            campoCollegato = campoCollegatoText.getText().toString();
        }

        // If a Lettura row has this value in the column named by campo_collegamento, the record is
        // saved at once. Otherwise the user must confirm the value before save runs, and
        // cancelling leaves everything unsaved.
        if (!JavaHelper.isNullOrEmpty(campoCollegato)) {
            From select = new Select().from(Lettura.class);
            if (select.where(configurazione.campo_collegamento + " = ?", campoCollegato).exists()) {
                save();
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(String.format("Hai inserito il seguente valore di %s: %s.\nNe confermi la correttezza?", configurazione.campo_collegamento, campoCollegato))
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        save();
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .show();

            return;
        }

        save();
    }

    /**
     * Returns true if any check fails. It runs every block rather than stopping at the first
     * problem, so all faulty fields are marked in one pass.
     */
    private boolean checkErrors() {
        boolean hasErrors = false;

        // The code is checked only while the record has none yet. Within this block only the first
        // failing rule is reported, in this order: empty, already in use, fascetta not available,
        // wrong format against the regex.
        if (JavaHelper.isNullOrEmpty(erogazione.punto_erogazione_id)) {
            String id = codiceErogazioneText.getText().toString();
            PuntoErogazione e = PreseDAO.getPuntoErogazioneById(id);
            if (id.isEmpty()) {
                codiceErogazioneText.setError("Questo campo è obbligatorio.");
                hasErrors = true;
            } else if (e != null && e.data_ora_cancellazione == null) {
                codiceErogazioneText.setError("Esiste già un punto di erogazione con questo codice.");
                hasErrors = true;
            } else if (configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(id, "E")) {
                codiceErogazioneText.setError("Codice fascetta non riconosciuto.");
                hasErrors = true;
            } else if (!JavaHelper.isNullOrEmpty(configurazione.regola_punto_erogazione_id)
                    && !codiceErogazioneText.getText().toString().matches(configurazione.regola_punto_erogazione_id)) {
                codiceErogazioneText.setError("Formato campo non corretto.");
                hasErrors = true;
            }
        }

        switch (configurazione.fornitura) {
            case "G":
                // For G, the linked field is required only when it is shown and the first type is
                // chosen, matching the case where it is enabled.
                if (configurazione.mostra_campo_collegamento
                        && tipoSpinner.getSelectedItemPosition() == 0 && campoCollegatoText.getText().length() == 0) {
                    campoCollegatoText.setError("Questo campo è obbligatorio.");
                    hasErrors = true;
                }

                // The DAO receives the current erogazione along with the selected riga and
                // colonna, and any clash shows the shared grid error.
                if (PreseDAO.existsErogazioneWithSameRigaAndColonna(erogazione, (Integer) rigaSpinner.getSelectedItem(), (Integer) colonnaSpinner.getSelectedItem())) {
                    rigaColonnaError.setVisibility(View.VISIBLE);
                    hasErrors = true;
                }
                break;
        }

        // The minimum is checked against the files on disk, not the adapter. For example, with
        // foto_punto_erogazione = 2 and one file the message reads "Sono necessarie almeno 2
        // foto.".
        if (photosFolder.listFiles().length < configurazione.foto_punto_erogazione) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_erogazione));
            hasErrors = true;
        }

        if (formFragment != null) {
            if (!formFragment.validateData()) {
                hasErrors = true;
            }
        }

        return hasErrors;
    }

    /**
     * The code must be assigned before getPhotosFolderName is called again, because the target
     * folder name is taken from the record after the code is set.
     */
    private void save() {
        if (JavaHelper.isNullOrEmpty(erogazione.punto_erogazione_id)) {
            erogazione.punto_erogazione_id = codiceErogazioneText.getText().toString();

            File targetFolder = AppContext.StorageEngine.getExternalDirectory(this, erogazione.getPhotosFolderName());
            // Photos left by a deleted erogazione with the same code are removed, so the rename succeeds.
            if (targetFolder.exists()) {
                StorageEngine.deleteRecursive(targetFolder);
            }
            photosFolder.renameTo(targetFolder);

            // Any record found with this code has passed checkErrors, so it is a logically deleted
            // one. Its row is removed before the new record is saved.
            PuntoErogazione e = PreseDAO.getPuntoErogazioneById(codiceErogazioneText.getText().toString());
            if (e != null) {
                e.delete();
            }

            LogService.geaLog(this, TAG, "Salvataggio nuovo punto di erogazione con id: " + erogazione.punto_erogazione_id);
        }

        switch (configurazione.fornitura) {
            case "G":
                // Converts the 0-based spinner position back to the 1-based tipo read in onCreate.
                erogazione.tipo = tipoSpinner.getSelectedItemPosition() + 1;
                erogazione.colonna = (Integer) colonnaSpinner.getSelectedItem();
                erogazione.riga = (Integer) rigaSpinner.getSelectedItem();
                break;
        }

        if (configurazione.mostra_campo_collegamento) {
            // Text that is empty is stored as null, and any other text is stored trimmed.
            erogazione.campo_collegato = JavaHelper.isNullOrEmpty(campoCollegatoText.getText().toString()) ? null : campoCollegatoText.getText().toString().trim();
        }
        erogazione.data_ora = new Date();
        erogazione.modificato = true;
        // A note that is blank after trimming is stored as null.
        erogazione.note = !noteText.getText().toString().trim().isEmpty() ? noteText.getText().toString().trim() : null;
        erogazione.riapposizione = riapposizioneSwitch.isChecked();
        erogazione.save();

        // The form is linked to the record's final code before it is saved, so this must run after
        // the code is set above.
        if (formFragment != null) {
            formFragment.setExternalEntityId(erogazione.punto_erogazione_id);
            formFragment.saveCurrentFragment();
        }

        LogHelper.logPuntoErogazione(erogazione);

        // After a new record the user can start another for the same presa. The current colonna
        // and riga are passed on so the next screen opens at the same grid position, and the
        // dialog can't be dismissed without a choice.
        if (isNew) {
            new AlertDialog.Builder(this)
                    .setTitle("Continuare?")
                    .setMessage("Desideri censire un altro punto di erogazione?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        Intent intent = new Intent(this, PuntoErogazioneActivity.class);
                        intent.putExtra("punto_presa_id", erogazione.punto_presa_id);
                        // The spinners exist only for fornitura "G". For "A" they are null and no
                        // extras are added.
                        if (colonnaSpinner != null) {
                            intent.putExtra("colonna", ((Integer) colonnaSpinner.getSelectedItem()).intValue());
                        }
                        if (rigaSpinner != null) {
                            intent.putExtra("riga", ((Integer) rigaSpinner.getSelectedItem()).intValue());
                        }
                        startActivity(intent);
                        finish();
                    })
                    .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        finish();
                    })
                    .show();
        } else {
            // An edited record returns RESULT_OK to the caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void scannerStarted(boolean start) {

    }

    @Override
    public void scannerResult(String name, String type, String codeResult) {
        // A hardware scan goes where it makes sense for the fornitura. For "G" it fills the linked
        // field when that field is shown and the first type is chosen. For "A" it fills the code
        // only while the record has none yet. Both updates are posted with runOnUiThread so the
        // views are changed on the main thread.
        switch (configurazione.fornitura) {
            case "G":
                if (configurazione.mostra_campo_collegamento && tipoSpinner.getSelectedItemPosition() == 0) {
                    runOnUiThread(() -> campoCollegatoText.setText(codeResult));
                }
                break;
            case "A":
                if (erogazione.punto_erogazione_id == null) {
                    runOnUiThread(() -> codiceErogazioneText.setText(codeResult));
                }
                break;
        }
    }

    @Override
    public void scannerStopped(boolean start) {
    }
}
