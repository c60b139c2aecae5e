/*
 * Static helpers for a Lettura record and its Rilevazioni. They build field descriptors for the
 * edit screens, compose photo and signature file names, check which detections hold values or need
 * an alert, and check photo counts against the Appalto's obbligo_primo_passaggio setting.
 * prepareLetturaForSave and prepareLetturaForRadioSave stamp time, flags, limits and position onto
 * the record before it is stored. Min/max limits and anomaly flags are chosen by
 * appalto.calcolo_consumo_terminale: calculateMinMaxSpentFromReading picks a bounds strategy, and
 * calculateAnomalyFlagFromReading compares a value with those bounds and the previous reading.
 * Many methods reload the Appalto through CommonsDAO on every call, and several strategies write
 * consumo_annuo or consumo_gg back onto the Lettura they are given.
 */
package it.fenletec.gea5.common.reading;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;


import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingFieldProperties.ReadingFieldControlTypes;
import it.fenletec.gea5.common.reading.ReadingFieldProperties.ReadingFieldDataTypes;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.model.ReportResponse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static Helper Class
 *
*/
public class ReadingHelper {

    /**
     * Starts from defaults, then compares fieldName case-insensitively with a fixed chain of
     * names, and the first match wins. Any name that matches nothing, including null
     * (equalsIgnoreCase(null) is false), reaches the final else and is treated as a segnalazione
     * spinner. MaxLength is set only by the text-like branches, so spinners keep whatever default
     * ReadingFieldProperties gives it.
     */
    public static ReadingFieldProperties getFieldProperties(Context ctx, String fieldName) {

        ReadingFieldProperties props = new ReadingFieldProperties();

        // These defaults stay in force for every branch that does not override them;
        // "indirizzo_nuovo", for example, only sets Label and MaxLength and so stays Text/Text.
        props.Label = "???";
        props.DataType = ReadingFieldDataTypes.Text;
        props.ControlType = ReadingFieldControlTypes.Text;

        if ("matricola_nuova".equalsIgnoreCase(fieldName)) {
            // Matricola Nuova
            props.Label = ctx.getString(R.string.lettura_matricola_nuova);
            // Only Label and MaxLength change here; data and control type keep the Text defaults
            // set above.
            props.MaxLength = 20;

        } else if ("matricola_correttore_nuova".equalsIgnoreCase(fieldName)) {
            // Matricola Correttore Nuovo
            props.Label = ctx.getString(R.string.lettura_matricola_correttore_nuova);
            props.MaxLength = 20;


        } else if ("num_cartolina".equalsIgnoreCase(fieldName)) {
            // Numero Cartolina
            props.Label = ctx.getString(R.string.lettura_num_cartolina);
            props.MaxLength = 25;


        } else if ("cifre_nuove".equalsIgnoreCase(fieldName)) {
            // Cifre Nuove
            props.Label = ctx.getString(R.string.lettura_cifre_nuove);
            props.MaxLength = 3;
            // Integer data type paired with a three-character limit, so the field accepts at most
            // three digits as text.
            props.DataType = ReadingFieldDataTypes.Integer;

        } else if ("cifre_correttore_nuove".equalsIgnoreCase(fieldName)) {
            // Cifre Correttore Nuove
            props.Label = ctx.getString(R.string.lettura_cifre_correttore_nuove);
            props.MaxLength = 3;
            props.DataType = ReadingFieldDataTypes.Integer;


        } else if ("anno_nuovo".equalsIgnoreCase(fieldName)) {
            // Anno Nuovo
            props.Label = ctx.getString(R.string.lettura_anno_nuovo);
            props.MaxLength = 4;
            props.DataType = ReadingFieldDataTypes.Integer;


        } else if ("nota".equalsIgnoreCase(fieldName)) {
            // Nota
            props.Label = ctx.getString(R.string.lettura_nota_nuova);
            props.MaxLength = 100;
            // LongText distinguishes this note field from the plain Text fields that share the
            // same 100-character limit.
            props.DataType = ReadingFieldDataTypes.LongText;

        } else if ("note_nuove".equalsIgnoreCase(fieldName)) {

            // Note
            props.Label = ctx.getString(R.string.lettura_note_nuove);
            props.MaxLength = 100;
            props.DataType = ReadingFieldDataTypes.LongText;

        } else if ("ubicazione_nuova".equalsIgnoreCase(fieldName)) {

            // ubicazione
            props.Label = ctx.getString(R.string.lettura_ubicazione_nuova);
            props.MaxLength = 100;
            props.DataType = ReadingFieldDataTypes.LongText;

        } else if ("indirizzo_nuovo".equalsIgnoreCase(fieldName)) {

            // indirizzo
            props.Label = ctx.getString(R.string.lettura_indirizzo_nuovo);
            props.MaxLength = 100;


        } else if ("civico_nuovo".equalsIgnoreCase(fieldName)) {

            // civico
            props.Label = ctx.getString(R.string.lettura_civico_nuovo);
            props.MaxLength = 10;
            // Civico is typed Integer with a ten-character limit, unlike the other address parts,
            // which stay Text.
            props.DataType = ReadingFieldDataTypes.Integer;


        } else if ("barrato_nuovo".equalsIgnoreCase(fieldName)) {
            // Barrato Nuovo
            props.Label = ctx.getString(R.string.lettura_barrato_nuovo);
            props.MaxLength = 5;
            // Text is set explicitly here although it equals the defaults, so these four short
            // fields (barrato, scala, piano, interno) read the same way whatever the defaults
            // become.
            props.ControlType = ReadingFieldControlTypes.Text;
            props.DataType = ReadingFieldDataTypes.Text;

        } else if ("scala_nuova".equalsIgnoreCase(fieldName)) {
            // Scala Nuova
            props.Label = ctx.getString(R.string.lettura_scala_nuovo);
            props.MaxLength = 5;
            props.ControlType = ReadingFieldControlTypes.Text;
            props.DataType = ReadingFieldDataTypes.Text;

        } else if ("piano_nuovo".equalsIgnoreCase(fieldName)) {
            // Piano Nuovo
            props.Label = ctx.getString(R.string.lettura_piano_nuovo);
            props.MaxLength = 5;
            props.ControlType = ReadingFieldControlTypes.Text;
            props.DataType = ReadingFieldDataTypes.Text;

        } else if ("interno_nuovo".equalsIgnoreCase(fieldName)) {
            // Interno Nuovo
            props.Label = ctx.getString(R.string.lettura_interno_nuovo);
            props.MaxLength = 5;
            props.ControlType = ReadingFieldControlTypes.Text;
            props.DataType = ReadingFieldDataTypes.Text;


        } else if ("localita_nuova".equalsIgnoreCase(fieldName)) {

            // localita
            props.Label = ctx.getString(R.string.lettura_localita_nuova);
            props.MaxLength = 100;

        } else if ("comune_nuovo".equalsIgnoreCase(fieldName)) {
            // comune
            props.Label = ctx.getString(R.string.lettura_comune_nuovo);
            props.MaxLength = 100;


        } else if ("ubicazione_nuova".equalsIgnoreCase(fieldName)) {
            // ubicazione
            props.Label = ctx.getString(R.string.lettura_ubicazione_nuova);
            props.MaxLength = 100;

        } else if ("marca_nuova".equalsIgnoreCase(fieldName)) {
            // Marca Nuova
            props.Label = ctx.getString(R.string.lettura_marca_nuova);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            // Catalog-backed spinner: CataloghiCategoria carries the category string and no
            // ComboItems are filled in this branch, unlike acc_nuova and tipo_quadrante_nuovo.
            props.CataloghiCategoria = "marca";

        } else if ("categoria_merceologica_nuova".equalsIgnoreCase(fieldName)) {
            // Categoria Merceologica Nuova
            props.Label = ctx.getString(R.string.lettura_categoria_merceologica_nuova);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "categoria_merceologica";

        } else if ("fabbricante_nuovo".equalsIgnoreCase(fieldName)) {
            // Fabbricante Nuovo
            props.Label = ctx.getString(R.string.lettura_fabbricante_nuovo);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "fabbricante";

        } else if ("portata_nuova".equalsIgnoreCase(fieldName)) {
            // Portata Nuova
            props.Label = ctx.getString(R.string.lettura_portata_nuova);
            // Portata is the only catalog spinner that keeps a Text data type; the others in this
            // group are Integer.
            props.DataType = ReadingFieldDataTypes.Text;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "portata";

        } else if ("classe_nuova".equalsIgnoreCase(fieldName)) {
            // Classe Nuova
            props.Label = ctx.getString(R.string.lettura_classe_nuova);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "classe";

        } else if ("modello_nuovo".equalsIgnoreCase(fieldName)) {
            // Modello Nuovo
            props.Label = ctx.getString(R.string.lettura_modello_nuovo);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "modello";

        } else if ("materiale_nuovo".equalsIgnoreCase(fieldName)) {
            // Materiale Nuovo
            props.Label = ctx.getString(R.string.lettura_materiale_nuovo);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.CataloghiCategoria = "materiale";

        } else if ("locazione_nuova".equalsIgnoreCase(fieldName)) {
            // Locazione Nuova
            props.Label = ctx.getString(R.string.lettura_locazione_nuova);
            props.DataType = ReadingFieldDataTypes.Integer;
            props.ControlType = ReadingFieldControlTypes.Spinner;
            // Locazione is marked by IsLocazione rather than by a CataloghiCategoria value.
            props.IsLocazione = true;

        } else if ("acc_nuova".equalsIgnoreCase(fieldName)) {
            // Accessibilita Nuova
            props.Label = ctx.getString(R.string.lettura_acc_nuova);
            props.ControlType = ReadingFieldControlTypes.Spinner;
            // Accessibility items are a fixed list built in this class, not a catalog lookup.
            props.ComboItems = getAccessibilitaItems();

        } else if ("tipo_quadrante_nuovo".equalsIgnoreCase(fieldName)) {
            // Tipo Quadrante Nuovo
            props.Label = ctx.getString(R.string.lettura_tipo_quadrante_nuovo);
            props.ControlType = ReadingFieldControlTypes.Spinner;
            props.ComboItems = getTipoQuadranteItems();

        } else if ("motivo_non_lettura".equalsIgnoreCase(fieldName)) {
            // Motivo lettura mancante
            props.Label = ctx.getString(R.string.lettura_motivo_non);
            props.DataType = ReadingFieldDataTypes.Text;
            // This spinner sets neither ComboItems nor CataloghiCategoria, so its entries must
            // come from whoever builds the control.
            props.ControlType = ReadingFieldControlTypes.Spinner;

        } else if ("sotto_segn1".equalsIgnoreCase(fieldName)) {
            // Sottocodice Segnalazione 1
            props.Label = ctx.getString(R.string.lettura_segnalazione_sotto);
            props.DataType = ReadingFieldDataTypes.Text;
            // The three sotto_segn branches share one label resource and differ only by the name
            // matched.
            props.ControlType = ReadingFieldControlTypes.Spinner;

        } else if ("sotto_segn2".equalsIgnoreCase(fieldName)) {
            // Sottocodice Segnalazione 2
            props.Label = ctx.getString(R.string.lettura_segnalazione_sotto);
            props.DataType = ReadingFieldDataTypes.Text;
            props.ControlType = ReadingFieldControlTypes.Spinner;

        } else if ("sotto_segn3".equalsIgnoreCase(fieldName)) {
            // Sottocodice Segnalazione 3
            props.Label = ctx.getString(R.string.lettura_segnalazione_sotto);
            props.DataType = ReadingFieldDataTypes.Text;
            props.ControlType = ReadingFieldControlTypes.Spinner;

        } else if ("utente_nuovo".equalsIgnoreCase(fieldName)) {
            // Utente Nuovo
            props.Label = ctx.getString(R.string.lettura_utente_nuovo);
            props.DataType = ReadingFieldDataTypes.Text;
            props.ControlType = ReadingFieldControlTypes.Text;

        } else {
            // SEGNALAZIONE
            props.Label = ctx.getString(R.string.lettura_segnalazione);
            props.DataType = ReadingFieldDataTypes.Text;
            props.ControlType = ReadingFieldControlTypes.Spinner;

        }

        // A new object is returned on every call and never null, so callers may change it freely.
        return props;
    }


    /**
     * Two fixed entries, codes "L" and "N", each paired with a string resource id; a fresh list is
     * built per call.
     */
    private static List<ReadingComboItem> getTipoQuadranteItems() {
        ArrayList<ReadingComboItem> items = new ArrayList<ReadingComboItem>();

        items.add(new ReadingComboItem("L", R.string.lettura_tipo_quadrante_lancette));
        items.add(new ReadingComboItem("N", R.string.lettura_tipo_quadrante_numerico));

        return items;
    }

    private static List<ReadingComboItem> getAccessibilitaItems() {
        ArrayList<ReadingComboItem> items = new ArrayList<ReadingComboItem>();

        // Codes "A", "N" and "P"; "A" is the value prepareLetturaForSave checks in acc and
        // acc_nuova when it sets accessibile_non_letto.
        items.add(new ReadingComboItem("A", R.string.lettura_acc_accessibile));
        items.add(new ReadingComboItem("N", R.string.lettura_acc_non_accessibile));
        items.add(new ReadingComboItem("P", R.string.lettura_acc_parzialmente_accessibile));

        return items;
    }


    /**
     * Both numbers are zero-padded to six digits: progressivo 42, sequenza 7 and photoIndex 2 give
     * "000042_000007_2.jpg". A number longer than six digits is printed in full, so the name just
     * grows.
     */
    public static String getPhotoFileName(Lettura lettura, int photoIndex) {
        return new DecimalFormat("000000").format(lettura.progressivo)
                + "_" +
                new DecimalFormat("000000").format(lettura.sequenza)
                + "_" + String.valueOf(photoIndex) + ".jpg";

    }

    /**
     * Uses matricola as is, with no padding; a null matricola becomes the text "null" through
     * string concatenation, giving for example "null_1.jpg".
     */
    public static String getPhotoFileNameExtra(LetturaExtra lettura, int photoIndex) {
        return lettura.matricola
                + "_" +
                String.valueOf(photoIndex) + ".jpg";

    }



    /**
     * Same six-digit prefix as getPhotoFileName but with an "_F" suffix instead of an index, so
     * the signature never shares a name with a numbered photo of the same Lettura.
     */
    public static String getSignatureFileName(Lettura lettura) {

        return new DecimalFormat("000000").format(lettura.progressivo)
                + "_" +
                new DecimalFormat("000000").format(lettura.sequenza)
                + "_F.jpg";
    }



    // Verifica se la lettura ha dati sulle rilevazioni
    public static boolean letturaHasValue(Lettura lettura){

        // Stays false for a null Lettura, a null Rilevazioni list, or when every lettura value is
        // null or only whitespace.
        boolean lettureCompiled = false;

        if (lettura != null && lettura.Rilevazioni != null) {

            for (LetturaRilevazione rilevazione: lettura.Rilevazioni) {
                if (rilevazione.lettura != null &&
                        rilevazione.lettura.trim().length() > 0) {

                    // One non-blank value is enough, so the loop stops at the first one.
                    lettureCompiled = true;
                    break;
                }
            }
        }

        return lettureCompiled;

    }


    /**
     * Returns one ReportResponse per Rilevazione whose tipo_rilevazione is exactly "Cr" or "Ct"
     * (case-sensitive); every other Rilevazione only sets hasValueReading. An alert is raised when
     * a Cr/Ct entry's filled state differs from that of the other detections. Example: an ordinary
     * detection "1234" and an empty Ct gives alert true and mReportHasToBePopulated true; a filled
     * Ct and no other values gives alert true and populated false.
     */
    public static List<ReportResponse> letturaHasReportsAlert(Lettura lettura){

        List<ReportResponse> mList = new ArrayList<>();

        // True when at least one Rilevazione other than Cr/Ct has a non-blank value; it is final
        // only after the whole loop, so alerts are decided in a second pass.
        boolean hasValueReading = false;

        if (lettura != null && lettura.Rilevazioni != null) {

            for (LetturaRilevazione rilevazione: lettura.Rilevazioni) {
                if (rilevazione.tipo_rilevazione != null && (rilevazione.tipo_rilevazione.equals("Cr") || rilevazione.tipo_rilevazione.equals("Ct"))){
                    ReportResponse responseReport = new ReportResponse();
                    responseReport.mReportID = rilevazione.getId();
                    responseReport.mReportType = rilevazione.tipo_rilevazione;

                    // The same blank test as letturaHasValue: a whitespace-only value counts as
                    // empty.
                    if (rilevazione.lettura != null &&
                            rilevazione.lettura.trim().length() > 0) {

                        responseReport.mReportHasValue = true;

                    }else{
                        responseReport.mReportHasValue = false;
                    }

                    mList.add(responseReport);

                }else{
                    if (rilevazione.lettura != null &&
                            rilevazione.lettura.trim().length() > 0) {

                        hasValueReading = true;
                    }
                }

            }
        }

        for (ReportResponse reportResponse: mList) {

            // Both filled or both empty means no alert; mReportHasToBePopulated is then left
            // untouched at whatever ReportResponse starts with.
            if ((reportResponse.mReportHasValue && hasValueReading) || (!reportResponse.mReportHasValue && !hasValueReading)){
                reportResponse.mReportHasToAlert = false;
            }else{
                reportResponse.mReportHasToAlert = true;
                // When alerting, true means the other detections have values but this Cr/Ct one is
                // empty; false means this one is filled while the others are empty.
                reportResponse.mReportHasToBePopulated = hasValueReading;
            }

        }

        return mList;

    }


    /**
     * Counts the six flag_foto fields that equal exactly 1; any other value, such as 2, is not
     * counted. A null Lettura gives 0.
     */
    public static int getPhotoTotal(Context ctx, Lettura lettura){

        int counterPhoto = 0;

        if (lettura != null){


            if (lettura.flag_foto_1 == 1)
                counterPhoto++;

            if (lettura.flag_foto_2 == 1)
                counterPhoto++;

            if (lettura.flag_foto_3 == 1)
                counterPhoto++;

            if (lettura.flag_foto_4 == 1)
                counterPhoto++;

            if (lettura.flag_foto_5 == 1)
                counterPhoto++;

            if (lettura.flag_foto_6 == 1)
                counterPhoto++;

        }

        return counterPhoto;
    }

    /**
     * Decides whether enough photos exist. With no obbligo_primo_passaggio, or a value that does
     * not split into exactly four '*' fields, one photo suffices. The appalto must be non-null,
     * since its field is read directly.
     */
    public static boolean letturaHasPhoto(Context ctx, Lettura lettura, Appalto appalto){

        // FOTO
        int counterPhoto = getPhotoTotal(ctx,lettura);

        String obbligo_primo_passaggio = appalto.obbligo_primo_passaggio;

        if (obbligo_primo_passaggio == null || appalto.obbligo_primo_passaggio.isEmpty()) {
            return counterPhoto > 0;
        } else {
            // Configurazione in quattro campi separati da '*'
            String [] arrayFirstVisit = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            if (arrayFirstVisit.length != 4)
                return counterPhoto > 0;

            // The second field sets how many passages the photo rule considers.
            int numberPhoto = JavaHelper.toInteger(arrayFirstVisit[1]);
            if (numberPhoto > 0){
                // Value 1 with a first-passage date, or 2 with a second-passage date, requires at
                // least two photos.
                if ((numberPhoto == 1 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty()) || (numberPhoto == 2 && lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty())){
                    return counterPhoto > 1;
                }else if (numberPhoto == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty()  && lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty()){
                    return counterPhoto > 2;
                }else if (numberPhoto == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty()){
                    return counterPhoto > 1;
                }
                // Any other combination, such as value 2 with no second-passage date, falls back
                // to needing one photo.
                return counterPhoto > 0;
            }else{
                return counterPhoto > 0;
            }
        }

    }

    // Imposta i valori della lettura sulla struttura dati prima del salvataggio della lettura nel db

    public static void prepareLetturaForSave(Lettura lettura){

        // The Appalto is read for obbligo_primo_passaggio and calcolo_consumo_terminale without a
        // null check, so appalto_id must resolve to a row. The method only fills fields:
        // detections are saved here, but the Lettura itself is not.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        lettura.data_lettura = JavaHelper.getCurrentDateString();

        // One time string is taken once and shared by every detection and by ora_primo_passaggio,
        // so all of them carry the same time.
        final String hour = JavaHelper.getCurrentTimeString();


        if (lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione: lettura.Rilevazioni) {
                rilevazione.ora_lettura = hour;
            }
        }



        // The photo count comes from the Fotos list size, not from the flag_foto fields; Fotos
        // must be non-null here.
        lettura.foto_rilevate=lettura.Fotos.size();

        // Starts as "L" and is overwritten later by the flag of the last detection whose flag is
        // not "L".
        lettura.flag_lettura = "L";

        if (!JavaHelper.isNullOrEmpty(appalto.obbligo_primo_passaggio)) {
            String [] arrayFirstVisit = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            if (arrayFirstVisit.length == 4){
                int type = JavaHelper.toInteger(arrayFirstVisit[0]);
                // For type 3 the first passage is stamped only once: a later save keeps the
                // earlier date and time because the field is no longer empty.
                if (type == 3){
                    if (JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)){
                        // Date built here with pattern dd/MM/yyyy in the device's default time
                        // zone, instead of through JavaHelper.getCurrentDateString.
                        final String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                        lettura.data_primo_passaggio = date;
                        lettura.ora_primo_passaggio = hour;
                    }
                }
            }
        }


        // Arrays.asList accepts null entries; null and blank codes are skipped in the loop.
        List<String> listSegnalazioni3Campi= Arrays.asList(lettura.segn1,lettura.segn2,lettura.segn3);


        // Each code with a matching Segnalazione overwrites all four flags, so the last matching
        // code wins. Example: segn1 with flag_chiusura 1 and segn3 with flag_chiusura 0 leave
        // flag_closed at 0. Codes with no match leave the flags unchanged.
        for (String segn: listSegnalazioni3Campi) {
            if(segn!=null && ! segn.trim().isEmpty()){
                // ente_id is turned into a String by concatenation with "" before the lookup.
                Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(segn,lettura.ente_id+"");
                if(segnalazione!=null){
                    if (segnalazione.flag_cartolina==1){
                        lettura.cartolina=1;
                    }else {
                        lettura.cartolina=0;
                    }
                    if (segnalazione.flag_autolettura==1){
                        lettura.autolettura=1;
                    }else {
                        lettura.autolettura=0;
                    }

                    if (segnalazione.flag_non_trovato==1){
                        lettura.not_found=1;
                    }else {
                        lettura.not_found=0;
                    }

                    if (segnalazione.flag_chiusura==1){
                        lettura.flag_closed=1;
                    }else {
                        lettura.flag_closed=0;
                    }

                }
            }
        }

        boolean letturaEseguita = false;


        // Rilevazioni
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {

            // Calcolo del Delta T
            if (ReadingContext.LastReadingSaveTime > 0) {
                // Seconds since ReadingContext.LastReadingSaveTime, truncated by integer division:
                // 90,500 ms gives 90. This method does not update LastReadingSaveTime, and when it
                // is 0 or below delta_tempo keeps its old value.
                long timeNow = System.currentTimeMillis();
                long timeTmp = (timeNow - ReadingContext.LastReadingSaveTime);
                timeTmp = timeTmp / 1000;
                rilevazione.delta_tempo = (int) timeTmp;
            }

            // The null check only guards this log call.
            if (rilevazione != null)
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);

            // Element 0 is the minimum and element 1 the maximum, computed by the strategy that
            // calcolo_consumo_terminale selects.
            int [] limitMinMax = calculateMinMaxSpentFromReading(lettura, rilevazione);

            double limiteMin = limitMinMax[0];
            double limiteMax = limitMinMax[1];
            Log.i("LOG_READING_HELPER", "MIN=" + limiteMin + "-MAX=" + limiteMax);
            // Limits are written back as whole numbers only when a calculation strategy is active;
            // with 0 the stored limits stay as they were.
            if (appalto.calcolo_consumo_terminale > 0) {
                rilevazione.limite_massimo = "" + (int)limiteMax;
                rilevazione.limite_minimo = "" + (int)limiteMin;
            }

            double letturaValore = JavaHelper.toDouble(rilevazione.lettura);
            // The excess over the maximum is truncated: value 1500.7 with max 1400 gives 100. A
            // max of 0 or less disables it.
            if (limiteMax > 0 && letturaValore > limiteMax)
                rilevazione.oltre_al_max = (int) (letturaValore - limiteMax);
            else
                rilevazione.oltre_al_max = 0;

            // Caps the excess at nine digits.
            if (rilevazione.oltre_al_max >= 1000000000) {
                rilevazione.oltre_al_max = 999999999;
            }

            if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                // The flag is recalculated only for non-blank values; an empty detection keeps its
                // previous flag.
                rilevazione.flag = calculateAnomalyFlagFromReading(letturaValore, lettura, rilevazione);
                // Any present value clears cartolina, overriding what the segnalazione loop set
                // above, so this must run after that loop.
                lettura.cartolina = 0;
            }

            // Incremented only while strictly between -126 and 126, so 125 becomes 126 and then
            // stays there.
            if (rilevazione.tentativi > -126 && rilevazione.tentativi < 126) {
                rilevazione.tentativi++;
            }
            // Each detection is saved here, before lettura_eseguita, flag_lettura and position are
            // final on the Lettura.
            rilevazione.save();


            if (rilevazione.lettura != null &&
                    rilevazione.lettura.trim().length() != 0) {
                letturaEseguita = true;
            }

            // The last non-"L" flag wins, including an empty flag from the generic path: flags "A"
            // then "I" leave "I", and "A" then "L" leave "A".
            if (!"L".equalsIgnoreCase(rilevazione.flag)) {
                lettura.flag_lettura = rilevazione.flag;
            }

        }


        int satelliti;

        // Stato lettura
        lettura.lettura_eseguita = (letturaEseguita) ? "E" : "N";

        // Accessibile ma non letto ma completato ?
        lettura.accessibile_non_letto = 0;
        // && binds tighter than ||: the reading counts as accessible but not read when nothing was
        // read and either acc is "A" with no acc_nuova, or acc_nuova is "A". acc "A" with
        // acc_nuova "N" gives 0.
        if ("N".equalsIgnoreCase(lettura.lettura_eseguita) &&
                ("A".equalsIgnoreCase(lettura.acc) && JavaHelper.isNullOrEmpty(lettura.acc_nuova) ||
                        "A".equalsIgnoreCase(lettura.acc_nuova))) {
            lettura.accessibile_non_letto = 1;

        }



        // Posizione GPS
        if ((lettura.old_latitude == null) || (lettura.old_latitude.isEmpty())) {
            // The first stored position is kept in old_latitude/old_longitude only while those are
            // empty, so later saves do not overwrite it.
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;
        }
        // Posizione esatta
        if (!JavaHelper.isNullOrEmpty(lettura.manual_latitude) && !JavaHelper.isNullOrEmpty(lettura.manual_longitude)) {
            // A manual position is used only when both coordinates are present, and it is marked
            // with accuracy "0".
            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            lettura.accuracy = "0";
        } else {
            // Posizione attuale satellitare


            satelliti = AppContext.gpsHelper.getSatellitesCount();

            // Counts outside -125..125 are stored as 0.
            if (satelliti > -126 && satelliti < 126) {
                lettura.numero_satelliti = satelliti;
            }else{
                lettura.numero_satelliti = 0;
            }
            // Without a fix the helper gives -1, stored as "-1", the text the map queries skip.
            lettura.latitudine = AppContext.gpsHelper.getLatitude() == -1 ? "-1" : String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine = AppContext.gpsHelper.getLongitude() == -1 ? "-1" : String.valueOf(AppContext.gpsHelper.getLongitude());
            // Accuracy, PDOP and altitude are stored as text, taken from the same helper as the
            // coordinates.
            lettura.accuracy = String.valueOf(AppContext.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppContext.gpsHelper.getPdop());
            lettura.altitudine = String.valueOf(AppContext.gpsHelper.getAltitude());
        }

    }


    /**
     * Radio variant of prepareLetturaForSave. It sets date, time, limits, flags and the saved
     * detections, but skips photo counts, first passage, segnalazione flags, delta_tempo, the
     * tentativi counter and accessibile_non_letto. GPS data goes to the _walkby fields, and only
     * for telelettura readings without a full manual position.
     */
    public static void prepareLetturaForRadioSave(Lettura lettura){

        // Read without a null check for calcolo_consumo_terminale below, so appalto_id must
        // resolve.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        lettura.data_lettura = JavaHelper.getCurrentDateString();


        final String hour = JavaHelper.getCurrentTimeString();


        if (lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione: lettura.Rilevazioni) {
                rilevazione.ora_lettura = hour;
            }
        }

        lettura.flag_lettura = "L";

        boolean letturaEseguita = false;


        // Rilevazioni
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {



            if (rilevazione != null)
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);

            // Same bounds strategy dispatch as prepareLetturaForSave, so both save paths give
            // matching limits for the same Appalto.
            int [] limitMinMax = calculateMinMaxSpentFromReading(lettura, rilevazione);

            double limiteMin = limitMinMax[0];
            double limiteMax = limitMinMax[1];

            // Limits are written back only when a calculation strategy is active.
            if (appalto.calcolo_consumo_terminale > 0) {
                rilevazione.limite_massimo = "" + (int)limiteMax;
                rilevazione.limite_minimo = "" + (int)limiteMin;
            }

            double letturaValore = JavaHelper.toDouble(rilevazione.lettura);
            // Excess over the maximum, truncated and then capped to nine digits below, exactly as
            // in prepareLetturaForSave.
            if (limiteMax > 0 && letturaValore > limiteMax)
                rilevazione.oltre_al_max = (int) (letturaValore - limiteMax);
            else
                rilevazione.oltre_al_max = 0;

            if (rilevazione.oltre_al_max >= 1000000000) {
                rilevazione.oltre_al_max = 999999999;
            }

            if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                // The flag is recalculated only for non-blank values, and a present value also
                // clears cartolina.
                rilevazione.flag = calculateAnomalyFlagFromReading(letturaValore, lettura, rilevazione);
                lettura.cartolina = 0;
            }
            // Each detection is saved inside the loop; the Lettura itself is not saved by this
            // method.
            rilevazione.save();



            if (rilevazione.lettura != null &&
                    rilevazione.lettura.trim().length() != 0) {
                letturaEseguita = true;
            }

            // The last non-"L" detection flag becomes the Lettura's flag_lettura.
            if (!"L".equalsIgnoreCase(rilevazione.flag)) {
                lettura.flag_lettura = rilevazione.flag;
            }

        }


        // Keeps the first recorded position, as in the manual save path.
        if ((lettura.old_latitude == null) || (lettura.old_latitude.isEmpty())) {
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;
        }


        // Posizione attuale satellitare
        if (lettura.telelettura == 1 && (JavaHelper.isNullOrEmpty(lettura.manual_latitude) || JavaHelper.isNullOrEmpty(lettura.manual_longitude))) {

            // Satellite count is clamped as in prepareLetturaForSave: values outside -125..125
            // become 0.
            int satelliti = AppContext.gpsHelper.getSatellitesCount();

            if (satelliti > -126 && satelliti < 126) {
                lettura.numero_satelliti = satelliti;
            }else{
                lettura.numero_satelliti = 0;
            }


            // The satellite position goes to the _walkby fields, leaving latitudine and
            // longitudine as they were.
            lettura.latitudine_walkby = String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine_walkby = String.valueOf(AppContext.gpsHelper.getLongitude());
            lettura.accuracy = String.valueOf(AppContext.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppContext.gpsHelper.getPdop());
            lettura.altitudine_walkby = String.valueOf(AppContext.gpsHelper.getAltitude());

        }
        // Posizione esatta



        if (!JavaHelper.isNullOrEmpty(lettura.manual_latitude) || !JavaHelper.isNullOrEmpty(lettura.manual_longitude)) {
            // Uses || so either manual coordinate alone triggers this; the other is then copied as
            // it is, possibly null or empty.
            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            lettura.accuracy = "0";
        }

    }

    // 0 : min, 1 : max
    private static int[] calculateMinMaxReadingValue(Lettura reading, LetturaRilevazione detection) {

        // With a minimum or annual consumption known, the bounds are the previous reading plus the
        // expected consumption, widened by perc_min and perc_max. Otherwise the limits stored on
        // the detection are returned.
        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        if (appalto.consumo_minimo > 0 || reading.consumo_annuo > 0) {
            if (reading.consumo_annuo < 1){
                // Writes consumo_minimo into consumo_annuo on the Lettura itself, so the
                // substitute value persists after this call.
                reading.consumo_annuo = appalto.consumo_minimo;
            }
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            // Expected consumption is the annual figure divided by 365, times the days elapsed,
            // truncated to int.
            int theoricalSpent = (int)((reading.consumo_annuo / 365.0) * dayAfterLastReading);
            arrayMinMax[0] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent - (appalto.perc_min / 100) * theoricalSpent;
            arrayMinMax[1] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent + (appalto.perc_max / 100) * theoricalSpent;
        } else {
            arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
            arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
        }

        return arrayMinMax;
    }


    /**
     * Returns "L" when limite_massimo is missing or equals 99999999, or when the previous date or
     * value is unusable. Otherwise it compares the mean daily consumption with the yearly
     * allowance (max - previous) / 365. Example: previous 1000, max 1365, value 1100 after 10
     * days: consumption 100, mean 10 per day, allowance 1 per day, so "A".
     */
    private static String calculateAnomalyFlagFor9(double value, Lettura reading, LetturaRilevazione detection){
        int maximumValue = 99999999;
        if (JavaHelper.isNumericGreaterThanZero(detection.limite_massimo)) {
            maximumValue = JavaHelper.toInteger(detection.limite_massimo);
        }
        if (maximumValue == 99999999) {
            return "L";
        } else {
            if (!UtilityHelper.isFormattedDate(reading.data_lettura_precedente_ente) || !JavaHelper.isNumericGreaterThanZero(detection.lettura_precedente_ente)) {
                return "L";
            } else {
                double valuePrec = JavaHelper.toDouble(detection.lettura_precedente_ente);
                double consumption = value - valuePrec;
                double meanConsumption = consumption / UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
                // maximumValue is promoted to double when valuePrec is subtracted, so this
                // division keeps fractions.
                double meanMaximumConsumption = (maximumValue - valuePrec) / 365;
                // "A" needs a consumption over 50 units; smaller excesses fall through to the
                // N/I/B/L checks. With 0 elapsed days the division gives Infinity for a positive
                // consumption, so a consumption over 50 flags "A".
                if (consumption > 50 && (meanConsumption > meanMaximumConsumption)) {
                    return "A";
                } else if (consumption == 0) {
                    return "N";
                } else if (consumption < 0) {
                    return "I";
                } else if (JavaHelper.isNumericGreaterThanZero(detection.limite_minimo) && JavaHelper.toDouble(detection.limite_minimo) > value) {
                    return "B";
                } else {
                    return "L";
                }
            }
        }
    }

    /**
     * Same guards as calculateAnomalyFlagFor9, but the reading itself is compared with the maximum
     * instead of a daily rate. Example: previous 1000, max 1200: value 1300 gives consumption 300
     * and a value over the max, so "A". Value 1030 (consumption 30) falls through to the B check
     * and then to "L".
     */
    private static String calculateAnomalyFlagFor13(double value, Lettura reading, LetturaRilevazione detection){
        int maximumValue = 99999999;
        if (JavaHelper.isNumericGreaterThanZero(detection.limite_massimo)) {
            maximumValue = JavaHelper.toInteger(detection.limite_massimo);
        }
        if (maximumValue == 99999999) {
            return "L";
        } else {
            if (!UtilityHelper.isFormattedDate(reading.data_lettura_precedente_ente) || !JavaHelper.isNumericGreaterThanZero(detection.lettura_precedente_ente)) {
                return "L";
            } else {
                double valuePrec = JavaHelper.toDouble(detection.lettura_precedente_ente);
                double consumption = value - valuePrec;
                if (consumption > 50 && (value > maximumValue)) {
                    return "A";
                } else if (consumption == 0) {
                    return "N";
                } else if (consumption < 0) {
                    return "I";
                } else if (JavaHelper.isNumericGreaterThanZero(detection.limite_minimo) && JavaHelper.toDouble(detection.limite_minimo) > value) {
                    return "B";
                } else {
                    return "L";
                }
            }
        }
    }



    /**
     * Judges the daily consumption since the previous reading against the expected daily figure
     * consumo_annuo / 365. Example: consumo_annuo 365, perc_max 50, previous 1000, value 1060
     * after 30 days: 2 per day is 100% over 1, so "A" when consumo_minimo / 100 is at most 2.
     */
    private static String calculateAnomalyFlagFor10(double value, Lettura reading, LetturaRilevazione detection, Appalto appalto){
        if (!JavaHelper.isNumericGreaterThanZero(detection.lettura_precedente_ente)) {
            return "L";
        } else {
            if (!UtilityHelper.isFormattedDate(reading.data_lettura_precedente_ente)) {
                return "L";
            } else {
                final double prevValue = JavaHelper.toDouble(detection.lettura_precedente_ente);
                final int days = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);

                final double upperRange = appalto.perc_max;
                final double expectedDailyConsumption = reading.consumo_annuo / 365.0;
                // A double divided by an int days value keeps fractions; with consumo_annuo 0 the
                // percentage below becomes Infinity for any positive rate.
                final double dailyConsumption = (value - prevValue) / days;

                // consumo_minimo is read in hundredths here: 150 means a minimum of 1.5 per day
                // before "A" can be raised.
                final double minimumPerDay = appalto.consumo_minimo / 100.0;

                if (dailyConsumption < 0) {
                    return "I";
                } else if (dailyConsumption == 0){
                    return "N";
                } else if (dailyConsumption >= minimumPerDay && (dailyConsumption - expectedDailyConsumption)/expectedDailyConsumption *100 >= upperRange){
                    return "A";
                }else {
                    return "L";
                }
            }
        }
    }






    /**
     * Strategies 3, 7, 8, 9, 10 and 13 have their own rules; every other value falls through to
     * the generic comparison after the switch. Bounds are computed first for every strategy, so a
     * strategy that writes to the Lettura does so even when its bounds are not used.
     */
    public static String calculateAnomalyFlagFromReading(double value, Lettura reading, LetturaRilevazione detection)
    {
        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        double valuePrec = 0;

        int [] limitMinMax = calculateMinMaxSpentFromReading(reading, detection);

        // valuePrec stays 0 if the conversion throws a NullPointerException; the exception is only
        // logged.
        try{
            valuePrec= JavaHelper.toDouble(detection.lettura_precedente_ente);
        }catch (NullPointerException e){
            Log.d("LOG_READING_HELPER", "NULL in parsing lettura_precedente_ente per lettura.pdr: " + reading.pdr + " !");
            Log.d("LOG_READING_HELPER", e.getStackTrace().toString());
        }


        switch (appalto.calcolo_consumo_terminale) {
            case 3:
                // Strategy 3 has no "empty flag" case: equal gives N, lower gives I, then the
                // bounds decide between B, A and L.
                if (value == valuePrec) {
                    return "N";
                } else if (value < valuePrec) {
                    return "I";
                } else if (value < limitMinMax[0]) {
                    return "B";
                } else if (value > limitMinMax[1]) {
                    return "A";
                }
                return "L";
            case 7:
                // "A" needs the value at or above limite_massimo and either no annual consumption
                // or a consumption of at least 130% of it.
                if (value >= JavaHelper.toDouble(detection.limite_massimo)
                        && (reading.consumo_annuo == 0 || ((value - valuePrec) >= (reading.consumo_annuo * 1.3)))){
                    return "A";
                }else if (reading.consumo_annuo != 0 && ((value - valuePrec) <= (reading.consumo_annuo * 0.7)) && (reading.consumo_annuo - (value - valuePrec)) >= 50){
                    return "B";
                }else if (value < valuePrec){
                    return "I";
                } else {
                    return "L";
                }


            case 8:
                if (reading.consumo_annuo > 0) {
                    int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
                    int theoricalSpent = (int)((reading.consumo_annuo / 365.0) * dayAfterLastReading);
                    final double consumption = (value-valuePrec);
                    // The threshold depends on the expected consumption: under 50 it is 150, from
                    // 50 to 100 it is 200, above 100 it is twice the expected value. Example:
                    // consumo_annuo 3650 over 20 days expects 200, so a consumption of 450 (over
                    // 400) gives "A".
                    if ((consumption > 150 && theoricalSpent < 50) ||
                            (consumption > 200 && (theoricalSpent >= 50 && theoricalSpent <= 100)) ||
                            (consumption > (theoricalSpent*2) && (theoricalSpent > 100))
                            ) {
                        return "A";
                    }
                }
                return "L";

            case 9:
                return calculateAnomalyFlagFor9(value, reading, detection);

            case 13:
                return calculateAnomalyFlagFor13(value, reading, detection);

            case 10:
                return calculateAnomalyFlagFor10(value, reading, detection, appalto);
        }


        // Generic path. A value of -1 or less, or bounds both 0, gives an empty flag, meaning no
        // judgement. Example: bounds [1000, 1100] and previous 1000: 1000 gives N, 990 gives I,
        // 1050 gives L, 1200 gives A. B needs a value above the previous reading but under the
        // minimum.
        if (value <= -1 || (limitMinMax[0] == limitMinMax[1] && limitMinMax[0] == 0)) {
            return "";
        } else if (value == valuePrec) {
            return "N";
        } else if (value < valuePrec) {
            return "I";
        } else if (value < limitMinMax[0]) {
            return "B";
        } else if (value > limitMinMax[1]) {
            return "A";
        }


        return "L";
    }



    /**
     * Picks the bounds strategy from calcolo_consumo_terminale. 7 shares strategy 5, 13 keeps the
     * stored limits, and any value not listed (such as 8, 9 or 10) uses strategy 1, which may
     * rewrite consumo_annuo.
     */
    public static int[] calculateMinMaxSpentFromReading(Lettura reading, LetturaRilevazione detection)
    {
        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        // Debug logs print the strategy number and whether the detection is null.
        Log.d("LOG_READING_HELPER", "appalto consumo terminale =" + appalto.calcolo_consumo_terminale);
        Log.d("LOG_READING_HELPER", "LA RILEVAZIONE è NULLA?" + (detection == null));

        switch (appalto.calcolo_consumo_terminale) {
            case 0:
                return calculateMinMaxReadingValueDefault(reading, detection);
            case 1:
                return calculateMinMaxReadingValue1(reading, detection);
            case 2:
                return calculateMinMaxReadingValue2(reading, detection);
            case 3:
                return calculateMinMaxReadingValue3(reading, detection);
            case 4:
                return calculateMinMaxReadingValue4(reading, detection);
            case 5:
                return calculateMinMaxReadingValue5(reading, detection);
            case 11:
                return calculateMinMaxReadingValue11(reading, detection);
            case 6:
                return calculateMinMaxReadingValue6(reading, detection);
            case 7:
                return calculateMinMaxReadingValue5(reading, detection);
            case 13:
                return notChangeLimit(detection);

            default:
                return calculateMinMaxReadingValue1(reading, detection);
        }
    }

    /**
     * Returns the detection's stored limits as integers, or [0, 0] for a null detection; [0, 0]
     * makes the generic flag path return an empty flag.
     */
    public static int[] calculateMinMaxReadingValueDefault(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        if (detection != null){
            arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
            arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
        }else{
            arrayMinMax[0] = 0;
            arrayMinMax[1] = 0;
        }

        return arrayMinMax;

    }

    /**
     * When a minimum or annual consumption exists, the bounds are the previous reading plus the
     * expected consumption minus or plus the Appalto percentages of it, each percentage part
     * truncated on its own. Example: consumo_annuo 730 over 30 days expects 60; previous 1000,
     * perc_min 20, perc_max 50 give [1048, 1090].
     */
    public static int[] calculateMinMaxReadingValue1(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        if (appalto.consumo_minimo > 0 || reading.consumo_annuo > 0) {

            if (reading.consumo_annuo < 1){
                // A missing annual consumption is replaced by the Appalto minimum and written onto
                // the Lettura.
                reading.consumo_annuo = appalto.consumo_minimo;
            }

            // Days elapsed since the previous reading date, used to scale the annual figure.
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            int theoricalSpent = (int)((reading.consumo_annuo / 365.0) * dayAfterLastReading);
            arrayMinMax[0] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent - (int)(theoricalSpent * (appalto.perc_min / 100.0));
            arrayMinMax[1] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent + (int)(theoricalSpent * (appalto.perc_max / 100.0));
        } else {
            // Only this branch handles a null detection; the branch above reads detection fields
            // directly.
            if (detection != null) {
                arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
                arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
            }else{
                arrayMinMax[0] = 0;
                arrayMinMax[1] = 0;
            }
        }

        return arrayMinMax;

    }

    private static int[] calculateMinMaxReadingValue2(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        // Unlike strategy 1, both conditions are required: a positive consumo_minimo and a
        // previous date in the expected format. Otherwise the stored limits are used.
        if (appalto.consumo_minimo > 0 && UtilityHelper.isFormattedDate(reading.data_lettura_precedente_ente)) {

            if (reading.consumo_annuo < 1){
                reading.consumo_annuo = appalto.consumo_minimo;
            }

            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            // Annual consumption divided by 365, times the days: 730 over 30 days gives 60.
            int theoricalSpent = (int)((reading.consumo_annuo / 365.0) * dayAfterLastReading);
            // Percentages are applied as in strategy 1: 60 expected with previous 1000, perc_min
            // 20 and perc_max 50 gives [1048, 1090].
            arrayMinMax[0] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent - (int) (appalto.perc_min / 100.0 * theoricalSpent);
            arrayMinMax[1] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent + (int) (appalto.perc_max / 100.0 * theoricalSpent);
        } else {

            arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
            arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
        }

        return arrayMinMax;
    }


    /**
     * Works from the daily figure consumo_gg instead of the annual one. Example: consumo_gg 2 over
     * 30 days expects 60; previous 500, perc_min 10, perc_max 20 give [554, 572]. Without a usable
     * previous date the range is [0, 99999999], which flags nothing as out of range.
     */
    private static int[] calculateMinMaxReadingValue3(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);


        // Data precedente senza separatori '/'
        String data_prec = (reading.data_lettura_precedente_ente != null ? reading.data_lettura_precedente_ente.replace("/", "") : "");

        // A zero daily figure is replaced by consumo_minimo and written onto the Lettura, so the
        // change outlives this call.
        if (reading.consumo_gg==0) {
            //if the value is not supplied, the minimum value is considered
            reading.consumo_gg=appalto.consumo_minimo;
        }


        // The date check strips the '/' separators and tests the remaining digits as a number
        // above zero, so any slash-separated numeric date passes.
        if (JavaHelper.isNumericGreaterThanZero(data_prec)) {
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            double theoricalSpent=reading.consumo_gg * dayAfterLastReading;
            arrayMinMax[0] =(int) (JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent - ((appalto.perc_min / 100.0) * theoricalSpent));
            arrayMinMax[1] =(int) (JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent + ((appalto.perc_max / 100.0) * theoricalSpent));
        } else {

            arrayMinMax[0] = 0;
            arrayMinMax[1] = 99999999;
        }

        return arrayMinMax;
    }


    /**
     * No percentages: the minimum is the previous reading itself and the maximum adds the full
     * expected consumption. Example: consumo_annuo 365 over 40 days gives [previous, previous +
     * 40]. Without an annual consumption or a formatted date, the stored limits are used.
     */
    private static int[] calculateMinMaxReadingValue4(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        if (reading.consumo_annuo > 0 && UtilityHelper.isFormattedDate(reading.data_lettura_precedente_ente)) {
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            int theoricalSpent = (int)((reading.consumo_annuo / 365.0) * dayAfterLastReading);
            arrayMinMax[0] = JavaHelper.toInteger(detection.lettura_precedente_ente);
            arrayMinMax[1] = JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent;
        } else {

            arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
            arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
        }

        return arrayMinMax;
    }


    /**
     * Both bounds are percentages of the whole expected daily consumption, with no base added:
     * consumo_gg 2 over 30 days with perc_min 50 and perc_max 150 gives [1030, 1090] from a
     * previous reading of 1000.
     */
    private static int[] calculateMinMaxReadingValue6(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        String data_prec = (reading.data_lettura_precedente_ente != null ? reading.data_lettura_precedente_ente.replace("/", "") : "");


        if (reading.consumo_gg > 0 && JavaHelper.isNumericGreaterThanZero(data_prec)) {
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            arrayMinMax[0] = (int)(JavaHelper.toInteger(detection.lettura_precedente_ente) + (dayAfterLastReading * reading.consumo_gg * (appalto.perc_min / 100.0)));
            arrayMinMax[1] = (int)(JavaHelper.toInteger(detection.lettura_precedente_ente) + (dayAfterLastReading * reading.consumo_gg * (appalto.perc_max / 100.0)));
            Log.d("GEA_LOG_DEBUG", "calculateMinMaxReadingValue6 Days passed : " + dayAfterLastReading +
                    "vmin : " + arrayMinMax[0] + " vmax : " + arrayMinMax[1] +
                    " consumo_gg : " + reading.consumo_gg +
                    " percmin : " + appalto.perc_min +
                    " percmax : " + appalto.perc_max);
        } else {
            arrayMinMax[0] = 0;
            arrayMinMax[1] = 99999999;
        }

        // Equal bounds, for example with 0 elapsed days, are widened to [0, 99999999] so every
        // value falls inside.
        if (arrayMinMax[0] == arrayMinMax[1]) {
            arrayMinMax[0] = 0;
            arrayMinMax[1] = 99999999;
        }

        return arrayMinMax;
    }


    /**
     * Stored limits are parsed as decimals and truncated: "1234.9" becomes 1234. The Lettura is
     * not read.
     */
    private static int[] calculateMinMaxReadingValue5(Lettura reading, LetturaRilevazione detection){
        int[] arrayMinMax = {
                (int) JavaHelper.toDouble(detection.limite_minimo),
                (int) JavaHelper.toDouble(detection.limite_massimo)};
        return arrayMinMax;
    }



    /**
     * Bounds that line up with the strategy 7 anomaly thresholds, with c = consumo_annuo. The
     * minimum is the lower of previous + 0.7c and previous + c - 50, and the maximum is one below
     * previous + 1.3c unless that reaches limite_massimo. Example: previous 1000, c 100, limite
     * 2000 give [1050, 1129].
     */
    public static int[] calculateMinMaxReadingValue7(Lettura reading, LetturaRilevazione detection)
    {
        int[] arrayMinMax = new int[2];
        int limiteMassimo= (int)JavaHelper.toDouble(detection.limite_massimo);
        int precedente=(int)JavaHelper.toDouble(detection.lettura_precedente_ente);
        int consumoMedio=reading.consumo_annuo;
        double lh2=precedente + 1.3 * consumoMedio;
        double ll1=precedente + 0.7 * consumoMedio;
        double ll2=precedente + consumoMedio - 50;

        // With no annual consumption, only limite_massimo bounds the value, from 0 to one below
        // it.
        if(consumoMedio==0)
        {
            arrayMinMax[0]= 0;
            arrayMinMax[1]=limiteMassimo-1;
        }
        else
        {
            arrayMinMax[0]=(int) Math.round(Math.min(ll1, ll2));
            if(lh2<limiteMassimo) {
                arrayMinMax[1]=(int) Math.round(lh2) - 1;
            }
            else
            {
                // When 130% of the consumption already reaches limite_massimo, the upper bound is
                // effectively removed.
                arrayMinMax[1]=99999999;
            }
        }
        return arrayMinMax;
    }

    // Usa i limiti gia' presenti sulla rilevazione
    public static int []notChangeLimit(LetturaRilevazione detection){
        // Limits are parsed as decimals and truncated, as in calculateMinMaxReadingValue5.
        final int []minMax = {
                (int) JavaHelper.toDouble(detection.limite_minimo),
                (int) JavaHelper.toDouble(detection.limite_massimo)
        };

        return minMax;
    }

    /**
     * Like strategy 1, but the percentages come from the Lettura's own perc_min and perc_max, and
     * the expected consumption stays a double until the final truncation. Example: consumo_annuo
     * 730 over 30 days expects 60.0; perc_min 10 gives a minimum of previous + 54.
     */
    public static int[] calculateMinMaxReadingValue11(Lettura reading, LetturaRilevazione detection) {

        int[] arrayMinMax = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(reading.appalto_id);

        if (appalto.consumo_minimo > 0 || reading.consumo_annuo > 0) {
            if (reading.consumo_annuo < 1) {
                // As in strategy 1, a missing annual consumption is replaced on the Lettura by the
                // Appalto minimum.
                reading.consumo_annuo = appalto.consumo_minimo;
            }
            int dayAfterLastReading = UtilityHelper.differenceDayFromDate(reading.data_lettura_precedente_ente);
            double theoricalSpent = (reading.consumo_annuo / 365.0) * dayAfterLastReading;
            arrayMinMax[0] = (int)(JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent - (theoricalSpent * (reading.perc_min / 100.0)));
            arrayMinMax[1] = (int)(JavaHelper.toInteger(detection.lettura_precedente_ente) + theoricalSpent + (theoricalSpent * (reading.perc_max / 100.0)));
        } else {

            if (detection != null) {
                arrayMinMax[0] = JavaHelper.toInteger(detection.limite_minimo);
                arrayMinMax[1] = JavaHelper.toInteger(detection.limite_massimo);
            }else{
                arrayMinMax[0] = 0;
                arrayMinMax[1] = 0;
            }
        }

        return arrayMinMax;

    }


    /**
     * The code is upper-cased and appended to the prefix to form a string resource name; a null or
     * empty code is returned unchanged without a lookup.
     */
    public static String getDictionaryPeriodicita(String code) {
        if (code != null && code.length() > 0) {
            return getDictionaryValue("dict_perdiocita_" + code.toUpperCase());
        } else {
            return code;
        }
    }

    /**
     * Same lookup scheme as getDictionaryPeriodicita, with its own prefix.
     */
    public static String getDictionaryAccessibilita(String code) {
        if (code != null && code.length() > 0) {
            return getDictionaryValue("dict_accessibilita_" + code.toUpperCase());
        } else {
            return code;
        }
    }

    /**
     * Same lookup scheme with the statocontatore prefix.
     */
    public static String getDictionaryStatoContatore(String code) {
        if (code != null && code.length() > 0) {
            return getDictionaryValue("dict_statocontatore_" + code.toUpperCase());
        } else {
            return code;
        }
    }
    /**
     * Same lookup scheme with the fornitura prefix; for code "m" the resource name ends in "_M".
     */
    public static String getDictionaryFornitura(String code) {
        if (code != null && code.length() > 0) {
            return getDictionaryValue("dict_fornitura_" + code.toUpperCase());
        } else {
            return code;
        }
    }

    /**
     * Resolves a string resource by name through AppContext.mainActivity. getIdentifier returns 0
     * for an unknown name and getString(0) then throws, which the catch turns into returning the
     * name itself, so a missing entry shows its key. A null mainActivity ends the same way.
     */
    public static String getDictionaryValue(String resCode) {
        if (resCode != null) {
            try {
                int resId = AppContext.mainActivity.getResources().getIdentifier(resCode, "string", AppContext.mainActivity.getPackageName());
                return AppContext.mainActivity.getString(resId);
            }
            catch (Exception e) {
                return resCode;
            }
        } else {
            return resCode;
        }
    }

    /**
     * True when segn1, segn2 or segn3 exactly matches (case-sensitive) the postcard code the DAO
     * returns for the Lettura's ente_id. A null Lettura, null Rilevazioni, no postcard
     * segnalazione or a null code all give false.
     */
    public static boolean hasReadingPostcard(Lettura reading) {
        if (reading != null && reading.Rilevazioni != null) {
            Segnalazione postcardSignal = ReadingsDAO.getSegnalazioneCodeForPostcardAndAgency(reading.ente_id);
            if (postcardSignal != null) {
                String postcardCode = postcardSignal.codice;
                if (reading.segn1 != null && postcardCode != null && reading.segn1.equals(postcardCode)) {
                    return true;
                }
                if (reading.segn2 != null && postcardCode != null && reading.segn2.equals(postcardCode)) {
                    return true;
                }
                if (reading.segn3 != null && postcardCode != null && reading.segn3.equals(postcardCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasReadingValue(Lettura lettura) {
        // lettura_eseguita is read without a null check whenever flag_lettura is non-null, so it
        // must already be set (prepareLetturaForSave sets it to "E" or "N"). A Lettura with flag
        // "" or lettura_eseguita "N" counts as having no value.
        return lettura != null && lettura.flag_lettura != null && !lettura.lettura_eseguita.equals("N") && !lettura.flag_lettura.equals("");
    }

    /**
     * Reverses three dash-separated parts into slash form, turning YYYY-MM-DD into DD/MM/YYYY. Any
     * other shape is returned unchanged, and a null argument throws.
     */
    public static String getFormattedDate(String notFormattedDate) {
        String [] splittedDate = notFormattedDate.split("-");
        if (splittedDate.length == 3) {
            return String.format("%s/%s/%s", splittedDate[2], splittedDate[1], splittedDate[0]);
        } else {
            return notFormattedDate;
        }
    }

    public static void askForDefalchi(Context context, Lettura lettura, PrimitiveListener<Boolean> listener) {

        // Skips the dialog only when the Appalto exists with flag_defalchi 0; a null Appalto or
        // any other flag value shows the dialog.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        if (appalto != null && appalto.flag_defalchi == 0) {
            //Call listener with false because defalchi is off
            if (listener != null) {
                // The listener is notified synchronously with false before returning; it may be
                // null.
                listener.listen(false);
            }
            return;
        }

        // Title and message are fixed text rather than string resources.
        new AlertDialog.Builder(context)
                .setTitle("Defalchi")
                .setMessage("Questo contatore fa parte di una famiglia. Vuoi visualizzla per intero?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, then notifies the listener, and only then opens the
                        // detail screen.
                        dialog.dismiss();
                        //call listener with true because defalchi is on and the user wants to view defalchi
                        if (listener != null) {
                            // The listener gets true before the activity is started.
                            listener.listen(true);
                        }
                        //call defalchi activity for showing defalchi detail
                        Intent intent = new Intent(context, DefalchiActivity.class);
                        // DefalchiActivity receives the parent meter's matricola under the key
                        // "matricola_padre".
                        intent.putExtra("matricola_padre", lettura.matricola_contatore_padre);
                        context.startActivity(intent);
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling with the back key runs neither button handler, so in that
                        // case the listener is not called at all.
                        dialog.dismiss();
                        //call listener with false because the user wants to view only the reading without defalchi
                        if (listener != null) {
                            listener.listen(false);
                        }
                    }
                }).show();

    }
}
