/*
 * Shows a read-only summary of the current reading from ReadingContext: header fields, then one
 * label and content row per configured view, then a three-column grid of the reading's photos that
 * exist on disk. Each supported view type has its own fill method that turns a stored code into a
 * description by looking it up in catalogues, locations, combo items, notes or activity
 * operations, falling back to the raw value. The save button is shown only when the activity was
 * started for a result, and then returns RESULT_OK.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.adapter.PhotosRecyclerAdapter;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReadingSummaryActivity extends BaseActivity {
    /**
     * Taken from ReadingContext in onCreate and read by every fill method, so it must not be null.
     */
    private Lettura lettura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_summary);

        // getCallingActivity is null when the activity was not started for a result, so there is
        // nobody to send the save result to and the button is hidden.
        if(getCallingActivity()==null) {
            findViewById(R.id.saveButton).setVisibility(View.GONE);
        }


        lettura = ReadingContext.getCurrentLettura();

        final ViewGroup container = findViewById(R.id.container);
        ((TextView) findViewById(R.id.nominativoText)).setText(lettura.utente);
        ((TextView) findViewById(R.id.indirizzoText)).setText(lettura.getIndirizzoCompleto());
        ((TextView) findViewById(R.id.pdrText)).setText(lettura.pdr);
        ((TextView) findViewById(R.id.matricolaText)).setText(lettura.matricola);

        // Mostra i dati della lettura
        for (ReadingConfigView configView : ReadingContext.config.views) {
            final View view = getLayoutInflater().inflate(R.layout.summary_row, null);
            if (configView instanceof ReadingConfigViewLettura) {
                addLetturaData((ReadingConfigViewLettura)configView, view);
            } else if (configView instanceof ReadingConfigViewSegnalazioni) {
                addSegnalazioneData((ReadingConfigViewSegnalazioni)configView, view);
            } else if (configView instanceof ReadingConfigViewCensimento) {
                addCensimentoData((ReadingConfigViewCensimento)configView, view);
            } else if (!(configView instanceof ReadingConfigViewAct)){
                continue;
            } else {
                addActData((ReadingConfigViewAct)configView, view);
            }
            container.addView(view);
        }

        //region Foto

        final RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setNestedScrollingEnabled(false);
        // Nested scrolling is disabled and photos are laid out three per row.
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        PhotosRecyclerAdapter photosAdapter = new PhotosRecyclerAdapter(getLetturaPhotos(), true);
        photosRecyclerView.setAdapter(photosAdapter);
        //endregion
    }

    /**
     * Shows the reading value of the first Rilevazioni entry, so that list must hold at least one
     * element.
     */
    private void addLetturaData(ReadingConfigViewLettura config, View view) {
        ((TextView) view.findViewById(R.id.label)).setText(config.Label + ":");
        ((TextView) view.findViewById(R.id.content)).setText(lettura.Rilevazioni.get(0).lettura);
    }

    private void addSegnalazioneData(ReadingConfigViewSegnalazioni config, View view) {
        ((TextView) view.findViewById(R.id.label)).setText(config.Label + ":");
        // FieldName names a Lettura field that is read by name; a null code leaves the row with
        // its label and empty content.
        String code = (String) JavaHelper.get(lettura, config.FieldName);
        if (code == null) {
            return;
        }
        // Notes are looked up by code together with the ente id passed as a string.
        Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(code, "" + lettura.ente_id);
        if (segnalazione != null) {
            ((TextView) view.findViewById(R.id.content)).setText(segnalazione.descrizione);
        }
    }

    private void addCensimentoData(ReadingConfigViewCensimento config, View view) {
        ((TextView) view.findViewById(R.id.label)).setText(config.Label + ":");
        Object value = JavaHelper.get(lettura, config.FieldName);
        if (value == null) {
            return;
        }

        // Lookups run in order catalogue, location, combo item, and the first match returns; if
        // none match, the raw value's toString is shown.
        ReadingFieldProperties fieldProperties = ReadingHelper.getFieldProperties(this, config.FieldName);
        if (!JavaHelper.isNullOrEmpty(fieldProperties.CataloghiCategoria)) {
            List<Catalogo> catalogoItems = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProperties.CataloghiCategoria);
            for (Catalogo catalogo : catalogoItems) {
                if (value.equals(catalogo.catalogo_id)) {
                    ((TextView) view.findViewById(R.id.content)).setText(catalogo.descrizione);
                    return;
                }
            }
        }
        if (fieldProperties.IsLocazione) {
            List<Locazione> locazioneItems;
            // Locations are keyed by acc_nuova when it is non-empty, otherwise by acc; addActData
            // uses the same rule.
            if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) {
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            } else {
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
            }
            for (Locazione locazione : locazioneItems) {
                if (value.equals(locazione.locazione_id)) {
                    ((TextView) view.findViewById(R.id.content)).setText(locazione.descrizione);
                    return;
                }
            }
        }
        if (fieldProperties.ComboItems != null)
        {
            for (ReadingComboItem item : fieldProperties.ComboItems) {
                if (item.Code.equals(value)) {
                    ((TextView) view.findViewById(R.id.content)).setText(getString(item.DescriptionResId));
                    return;
                }
            }
        }

        ((TextView) view.findViewById(R.id.content)).setText(value.toString());
    }

    private void addActData(ReadingConfigViewAct config, View view) {
        ((TextView) view.findViewById(R.id.label)).setText(config.Label + ":");
        ActivityEntity act = null;
        // The activity is chosen by matching activity_number to the config's FieldOrder; the first
        // match wins, and with none the row keeps only its label.
        for (ActivityEntity activityEntity : lettura.mActivities) {
            if (activityEntity.activity_number == config.FieldOrder) {
                act = activityEntity;
                break;
            }
        }

        if(act!=null) {
            // Type "L" values hold an id compared as a string against location ids when FieldName
            // is "locazione", otherwise against catalogue ids of the category named by FieldName;
            // no match falls through to the raw value.
            if ("L".equals(act.act_type)) {
                if (config.FieldName.equals("locazione")) {
                    String locKey;
                    if ((lettura.acc_nuova != null) && (!lettura.acc_nuova.isEmpty()))
                        locKey = lettura.acc_nuova;
                    else
                        locKey = lettura.acc;
                    List<Locazione> locazioni = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, locKey);
                    for (Locazione locazione : locazioni) {
                        if (act.act_value.equals(String.valueOf(locazione.locazione_id))) {
                            ((TextView) view.findViewById(R.id.content)).setText(locazione.descrizione);
                            return;
                        }
                    }
                } else {
                    List<Catalogo> cataloghi = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, config.FieldName);
                    for (Catalogo catalogo : cataloghi) {
                        if (act.act_value.equals(String.valueOf(catalogo.catalogo_id))) {
                            ((TextView) view.findViewById(R.id.content)).setText(catalogo.descrizione);
                            return;
                        }
                    }
                }
            }
            // Type "K" values are dash-separated operation codes: "A-B" with descriptions Alpha
            // and Beta builds "Alpha - Beta - ", and cutting the last three characters gives
            // "Alpha - Beta".
            if ("K".equals(act.act_type)) {
                List<ActivityOperation> operations = ReadingsDAO.getActivityOperations(lettura.ente_id);
                StringBuilder value = new StringBuilder();
                for (String selected : act.act_value.split("-")) {
                    for (ActivityOperation operation : operations) {
                        if (operation.code.equals(selected)) {
                            value.append(operation.description).append(" - ");
                        }
                    }
                }
                // If no code matched, the builder stays empty and the raw act_value is shown below
                // instead.
                if (value.length() > 0) {
                    // Rimuove il separatore finale " - "
                    value.delete(value.length() - 3, value.length());
                    ((TextView) view.findViewById(R.id.content)).setText(value.toString());
                    return;
                }
            }
            ((TextView) view.findViewById(R.id.content)).setText(act.act_value);
        }
    }

    private List<File> getLetturaPhotos() {
        final List<File> list = new ArrayList<>();
        // Photos whose file is missing are left out, so the grid can show fewer items than the
        // reading holds.
        for (LetturaFoto foto : lettura.Fotos) {
            if (UtilityHelper.checkExistsFile(this, foto.percorso_file)) {
                list.add(new File(foto.percorso_file));
            }
        }
        return list;
    }

    public void onBackButtonClicked(View view) {
        // Delegates to the normal back handling, so this button behaves like the system back key.
        onBackPressed();
    }

    public void onSaveButtonClicked(View view) {
        // Returns RESULT_OK with no data; the button is visible only when a caller is waiting for
        // this result.
        setResult(RESULT_OK);
        finish();
    }
}
