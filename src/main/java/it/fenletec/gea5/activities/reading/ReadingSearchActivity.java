/*
 * Edits the reading search filters kept in the shared AppContext.Filters.searchParams and shows
 * results in a FragmentSearchLetture added into the search container. On open the five text fields
 * are filled from existing params, otherwise a fresh params object is created. The search button
 * copies the fields back, sets an OK result carrying the params and adds the results fragment. A
 * non-empty progressive code takes a separate path that also records the current reading and the
 * fragment in ReadingContext. Back press resets the shared params and clears that ReadingContext
 * state.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import it.fenletec.gea5.db.CommonsDAO;

public class ReadingSearchActivity extends BaseActivity
{
    public static final String ARG_SEARCH_PARAMS = "p_params";
    public static final String RESULT_SEARCH_PARAMS = "res_params";

    /**
     * Refers to the same object as AppContext.Filters.searchParams when one existed at creation;
     * otherwise it stays null.
     */
    private ReadingSearchParams searchParams;
    /**
     * Set only by the plain search path, so onResume reloads results only for that path.
     */
    private FragmentSearchLetture mFrag;

    private TextView pdrLabel;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);
        pdrLabel = findViewById(R.id.labelPDR);
        // The label depends on the current reading's appalto; with no current reading the layout's
        // own text stays.
        if(ReadingContext.getCurrentLettura()!=null) {
            pdrLabel.setText(CommonsDAO.getPDRLabelByAppaltoId(ReadingContext.getCurrentLettura().appalto_id));
        }

        if (AppContext.Filters.searchParams != null) {

            searchParams=AppContext.Filters.searchParams;

            editTextSetString(R.id.readingSearchTxtNominativo, searchParams.nominativo);
            editTextSetString(R.id.readingSearchTxtCodiceUtente, searchParams.codiceUtente);
            editTextSetString(R.id.readingSearchTxtPDR, searchParams.pdr);
            editTextSetString(R.id.readingSearchTxtMatricola, searchParams.matricola);
            editTextSetString(R.id.readingSearchTxtProgressiveCode, searchParams.progressiveOrder);
        }else{
            // Created here so the search handler can write into it without a null check.
            AppContext.Filters.searchParams= new ReadingSearchParams();
        }

        UIHelper.focusAndKeyboard(this, R.id.readingSearchTxtNominativo);
    }

    public void readingSearchBtnSearchClick(View v)
    {
        try {
            UtilityHelper.LogStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA");
            Intent intent = new Intent();
            Bundle b = new Bundle();

            // Values go into the shared params object itself, so they survive for later screens
            // even if the user backs out.
            AppContext.Filters.searchParams.nominativo = editTextGetAsString(R.id.readingSearchTxtNominativo);
            AppContext.Filters.searchParams.codiceUtente = editTextGetAsString(R.id.readingSearchTxtCodiceUtente);
            AppContext.Filters.searchParams.pdr = editTextGetAsString(R.id.readingSearchTxtPDR);
            AppContext.Filters.searchParams.matricola = editTextGetAsString(R.id.readingSearchTxtMatricola);
            AppContext.Filters.searchParams.progressiveOrder = editTextGetAsString(R.id.readingSearchTxtProgressiveCode);

            UtilityHelper.LogStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA con i seguenti paramtri: NOMINATIVO=" + AppContext.Filters.searchParams.nominativo +
                    " COD.UTENTE= " + AppContext.Filters.searchParams.codiceUtente +
                    " PDR= " + AppContext.Filters.searchParams.pdr +
                    " MATRICOLA= " + AppContext.Filters.searchParams.matricola +
                    " PROGRESSIVO= " + AppContext.Filters.searchParams.progressiveOrder);

            // Example: progressive "12" with a name also filled goes only to
            // searchProgressiveOrder; the name is still kept in the params and returned with the
            // result.
            if(AppContext.Filters.searchParams.progressiveOrder!=null && !AppContext.Filters.searchParams.progressiveOrder.isEmpty()){
                searchProgressiveOrder();

            }else {

                // The result is set before the fragment opens, so the caller receives the params
                // whenever this activity later finishes.
                b.putSerializable(RESULT_SEARCH_PARAMS, AppContext.Filters.searchParams);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);

                UIHelper.forceCloseKeyboard(this);
                mFrag = FragmentSearchLetture.newInstance();
                mFrag.isSearchActivity = true;
                // Added to the back stack so the first back press removes the results;
                // commitAllowingStateLoss lets the add proceed even after state has been saved.
                getSupportFragmentManager().beginTransaction().add(R.id.search_container, mFrag, "extra").addToBackStack(null).commitAllowingStateLoss();

            }
        }catch (Exception ex)
        {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    private void searchProgressiveOrder()
    {
        try {
            Log.d("GEA_LOG_DEBUG", "READING PROGRESS.ORDER SEARCH " + AppContext.Filters.searchParams.progressiveOrder);
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable(RESULT_SEARCH_PARAMS, AppContext.Filters.searchParams);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);

            UIHelper.forceCloseKeyboard(this);
            // Remembers the reading current before the search and keeps the fragment in
            // ReadingContext, which is how onBackPressed tells this path from the plain one.
            ReadingContext.beforeTheSeaarchReading = ReadingContext.getCurrentLettura();
            ReadingContext.searchFragment = FragmentSearchLetture.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.search_container, ReadingContext.searchFragment, "extra").addToBackStack(null).commitAllowingStateLoss()
            ;
        }
        catch (Exception ex) {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    public void readingSearchBtnClearClick(View v)
    {
        UtilityHelper.LogStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA PARAMETRI PULITI");
        editTextSetString(R.id.readingSearchTxtNominativo, null);
        editTextSetString(R.id.readingSearchTxtCodiceUtente, null);
        editTextSetString(R.id.readingSearchTxtPDR, null);
        editTextSetString(R.id.readingSearchTxtProgressiveCode, null);
        editTextSetString(R.id.readingSearchTxtMatricola, null);
        // Replaces the shared params object; the local searchParams field keeps pointing at the
        // old one.
        AppContext.Filters.searchParams= new ReadingSearchParams();


    }

    @Override
    public void onBackPressed() {
        UtilityHelper.LogStep(this,"GEA_STEP","LETTURE_RICERCAONBACKPRESSED");
        // super runs first, popping the results fragment or finishing; the shared params are then
        // reset in both cases.
        super.onBackPressed();
        AppContext.Filters.searchParams= new ReadingSearchParams();
        // A non-null searchFragment means the last search used a progressive code: its reference
        // is dropped and matricola and progressive are set to empty strings; otherwise the current
        // position is reset to 0.
        if (ReadingContext.searchFragment!=null )
        {
            ReadingContext.searchFragment = null;
            AppContext.Filters.searchParams.matricola="";
            AppContext.Filters.searchParams.progressiveOrder="";

            int posizioneLettura = -1;

            if (ReadingContext.getCurrentLettura() != null && ReadingContext.beforeTheSeaarchReading != null ) {
                posizioneLettura = ReadingContext.getCurrentLettura().lettura_id;

                int id=ReadingContext.beforeTheSeaarchReading.lettura_id;
            }
        }else{
            ReadingContext.currentPosition = 0;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The progressive path stores its fragment only in ReadingContext, so it is not reloaded
        // here.
        if (mFrag != null)
            mFrag.reloadFragment();
    }
}
