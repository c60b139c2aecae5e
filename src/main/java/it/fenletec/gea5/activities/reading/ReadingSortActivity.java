/*
 * Lets the user pick one of ten reading sort orders, numbered 0 to 9, and returns the chosen
 * number to the caller. On creation the row matching the current AppContext.Filters.sortType is
 * marked selected. Each button handler passes its fixed number to confirmSortType, which puts it
 * in the result with RESULT_OK and finishes, while cancel finishes without setting any result.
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
import it.fenletec.gea5.common.LogHelper;

public class ReadingSortActivity extends BaseActivity
{
    /**
     * Result extra key; its int value uses the same 0–9 numbering that selectTheSortMode reads
     * from AppContext.Filters.sortType.
     */
    public static final String RESULT_SORT_TYPE = "res_sort_type";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_sort);
        Log.d("GEA_LOG_DEBUG", "READING SORT ORDER ACTIVITY");
        selectTheSortMode();
        LogHelper.logActivityNavigation(ReadingSortActivity.class);
    }

    //region Button handlers
    public void readingSortBtnCancelClick(View view)
    {
        finish();
    }

    /**
     * Each handler maps its button to one fixed sort code, for example address sends 1 and
     * progressive sends 5.
     */
    public void readingSortBtnSortSequenzaClick(View view)
    {
        confirmSortType(0);
    }

    public void readingSortBtnSortIndirizzoClick(View view)
    {
        confirmSortType(1);
    }

    public void readingSortBtnSortVieUfficioClick(View view)
    {
        confirmSortType(2);
    }

    public void readingSortBtnSortGiroLetturistaClick(View view) { confirmSortType(3); }

    public void readingSortBtnSortZonaLibroPaginaClick(View view) { confirmSortType(4); }

    public void readingSortBtnSortProgressive(View view) { confirmSortType(5); }

    public void readingSortBtnSortAppuntamento(View view){ confirmSortType(6); }

    public void readingSortBtnSortCaricoGiro(View view){ confirmSortType(7); }

    public void readingSortBtnSortZonaLibroPaginaIstruzione(View view){
        confirmSortType(8);
    }

    public void readingSortBtnSortProgressivoCaricoZonaLibroPaginaIstruzione(View view){
        confirmSortType(9);
    }

    //endregion

    public void confirmSortType(int sortType)
    {
        // The code is passed through unchecked; the caller decides what each number means.
        try {
            Log.d("GEA_LOG_DEBUG", "READING SORT ORDER--> CONFIRM SORTTYPE=" + sortType);
            Intent intent = new Intent();
            Bundle b = new Bundle();

            b.putInt(RESULT_SORT_TYPE, sortType);

            intent.putExtras(b);
            // The result must be set before finish so the caller receives the chosen code.
            setResult(RESULT_OK, intent);

            finish();
        }
        catch (Exception ex) {
            Log.e("ReadingSortActivity", "Error", ex);
        }
    }

    /**
     * Only the row matching the stored sort type is marked selected; a value outside 0–9 leaves
     * every row unselected.
     */
    private void selectTheSortMode(){
        switch (AppContext.Filters.sortType){
            case 0:
                ((TextView)findViewById(R.id.sort_sequenza)).setSelected(true);
                break;
            case 1:
                ((TextView)findViewById(R.id.sort_address)).setSelected(true);
                break;
            case 2:
                ((TextView)findViewById(R.id.sort_office)).setSelected(true);
                break;
            case 3:
                ((TextView)findViewById(R.id.sort_reader)).setSelected(true);
                break;
            case 4:
                ((TextView)findViewById(R.id.sort_zone)).setSelected(true);
                break;
            case 5:
                ((TextView)findViewById(R.id.sort_progressive)).setSelected(true);
                break;
            case 6:
                ((TextView)findViewById(R.id.sort_appuntamento)).setSelected(true);
                break;
            case 7:
                ((TextView)findViewById(R.id.sort_carico_giro)).setSelected(true);
                break;
            case 8:
                ((TextView)findViewById(R.id.sort_zona_libro_pagina_istr)).setSelected(true);
                break;
            case 9:
                ((TextView)findViewById(R.id.sort_progressivo_carico_zona_libro_pagina_istr)).setSelected(true);
                break;
            default:
                break;
        }
    }
}
