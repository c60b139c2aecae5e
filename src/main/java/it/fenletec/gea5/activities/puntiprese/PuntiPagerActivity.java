/*
 * Shows two list pages in a ViewPager, one of punti presa and one of punti erogazione, both
 * filtered by the active census configuration chosen in a spinner and by a search text. Spinner
 * changes and every keystroke are pushed into both fragments, which reload themselves. Selecting a
 * presa on the first page makes the second page list only that presa's points and switches to it.
 * The floating button starts an editor that depends on the current page, a dialog stores the sort
 * type before refreshing both lists, and a QR scan result is written into the search field.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

public class PuntiPagerActivity
        extends FragmentActivity
        implements PuntiPresaFragment.OnListFragmentInteractionListener, PuntiErogazioneFragment.OnListFragmentInteractionListener {


    /**
     * Pairs a configuration with its label; the spinner's ArrayAdapter shows each item through
     * toString, so the text reads as the ente description, a dash, then the fornitura description.
     */
    private static class SpinnerItem {

        private ConfigurazioneCensimentoPrese configurazione;
        private String ente_nome;
        private String fornitura_descrizione;


        @Override
        public String toString() {
            return ente_nome + " - " + fornitura_descrizione;
        }

    }

    /**
     * Index last reported by onPageSelected; the button's click handler uses it to choose which
     * activity to start.
     */
    private int currentPage = 0;
    private PuntiPresaFragment puntiPresaFragment;
    private PuntiErogazioneFragment puntiErogazioneFragment;

    private FragmentPagerAdapter pagerAdapter;
    private List<Fragment> pages;
    private ViewPager viewPager;

    /**
     * Assigned only by the spinner's selection listener, and read through getId() when starting
     * PuntoPresaActivity.
     */
    private ConfigurazioneCensimentoPrese configurazione;

    private EditText searchText;

    private SharedPreferencesStorage sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prese_pager);

        // The same storage instance is handed to both fragments, which read the "preseSortType"
        // key from it on every refresh.
        sharedPreferences = new SharedPreferencesStorage(this,this.getPackageName() + "_preferences_crypt");

        // Pages restored after a rotation have no configuration and are not the ones the spinner
        // and the search reach: drop them, so the adapter adds the pages made below.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        // Active configurations ordered by ente description, then fornitura; get(0) below needs at
        // least one, and an empty result throws IndexOutOfBoundsException.
        final List<SpinnerItem> spinnerItems = getSpinnerItems();
        this.pages = new ArrayList<>();

        // Both fragments start on the first configuration, matching the spinner's initial position
        // 0.
        puntiPresaFragment = PuntiPresaFragment.newInstance(spinnerItems.get(0).configurazione,sharedPreferences);
        puntiErogazioneFragment = PuntiErogazioneFragment.newInstance(spinnerItems.get(0).configurazione,sharedPreferences);
        pages.add(puntiPresaFragment);
        pages.add(puntiErogazioneFragment);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        viewPager = (ViewPager) findViewById(R.id.pager_id);
        searchText = (EditText) findViewById(R.id.searchText);

        final Spinner spinner = (Spinner) findViewById(R.id.enteFornituraSpinner);
        // The spinner gets a list from a second query; positions line up with spinnerItems only
        // while both queries return the same rows in the same order.
        spinner.setAdapter(new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                getSpinnerItems()
        ));
        spinner.setOnItemSelectedListener(

                new AdapterView.OnItemSelectedListener () {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        // setConfigurazione also clears the erogazione fragment's requested presa,
                        // so a new configuration always lists all of its points.
                        configurazione = spinnerItems.get(position).configurazione;
                        puntiPresaFragment.setConfigurazione(configurazione);
                        puntiErogazioneFragment.setConfigurazione(configurazione);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }

                }
        );

        searchText.addTextChangedListener(

                new TextWatcher()
                {
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}
                    // Each change triggers a reload in both fragments, since setSearchString calls
                    // refresh immediately.
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        puntiPresaFragment.setSearchString(s.toString());
                        puntiErogazioneFragment.setSearchString(s.toString());
                    }
                }

        );

        this.pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public CharSequence getPageTitle(int position) {

                // Titles are chosen by identity with the held fragments: position 0 gives "Punti
                // Presa" and position 1 gives "Punti Erogazione", and the last title is returned
                // only for any other fragment.
                if(puntiPresaFragment == this.getItem(position))
                    return "Punti Presa";
                if(puntiErogazioneFragment == this.getItem(position))
                    return "Punti Erogazione";
                return "Punti Mistero";
            }

            @Override
            public Fragment getItem(int position) {
                // Returns the fragments built in onCreate instead of creating new ones, so the
                // spinner and search listeners reach the instances actually displayed.
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        };

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                // Going back to the first page clears the requested presa, so the erogazione list
                // returns to the whole configuration.
                if(position == 0)
                    puntiErogazioneFragment.request(null);

                // The click handler reads getRequested().punto_presa_id on this page, so the
                // button is hidden when no presa is requested. For example, swiping to page 1
                // directly hides it, while choosing a presa via onSelected sets the request first
                // and the button shows.
                if(position == 1 && puntiErogazioneFragment.getRequested() == null) {

                    fab.hide();
                    return;
                }

                fab.show();
            }
            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        this.viewPager.setAdapter(pagerAdapter);

        fab.setOnClickListener(v -> {

            // Compares the fragment at currentPage by identity; the two branches cannot both
            // match, so exactly one editor starts per click on pages 0 and 1.
            if (puntiPresaFragment == pagerAdapter.getItem(currentPage)) {

                Intent intent=new Intent(this, PuntoPresaActivity.class);
                intent.putExtra("configurazione", configurazione.getId());
                startActivity(intent);
            }
            if (puntiErogazioneFragment == pagerAdapter.getItem(currentPage)) {

                Intent intent=new Intent(this, PuntoErogazioneActivity.class);
                intent.putExtra("punto_presa_id", puntiErogazioneFragment.getRequested().punto_presa_id);
                startActivity(intent);
            }
        });

        LogHelper.logActivityNavigation(PuntiPagerActivity.class);
    }

    /**
     * For each configuration the Ente is loaded again by ente_id for its description, and the
     * fornitura code is turned into text through ReadingHelper.
     */
    private List<SpinnerItem> getSpinnerItems() {

        List<SpinnerItem> spinnerItems = new ArrayList<>();

        final List<ConfigurazioneCensimentoPrese> configurazioni
                = new Select()
                .from(ConfigurazioneCensimentoPrese.class)
                .as("c")
                .join(Ente.class).as("e").on("c.ente_id = e.ente_id" )
                .where("c.attiva = ?", true)
                .orderBy("e.ente_descrizione, c.fornitura")
                .execute();

        for(ConfigurazioneCensimentoPrese configurazione : configurazioni) {

            final SpinnerItem spinnerItem = new SpinnerItem();
            spinnerItem.configurazione = configurazione;
            spinnerItem.ente_nome = Ente.load(Ente.class, configurazione.ente_id).ente_descrizione;
            spinnerItem.fornitura_descrizione = ReadingHelper.getDictionaryFornitura(configurazione.fornitura);
            spinnerItems.add(spinnerItem);
        }

        return spinnerItems;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful scan puts the "result" extra into the search field; setText fires
            // onTextChanged, so both lists filter by the scanned text. Any other result code
            // leaves the search unchanged.
            case AppConsts.ActivityRequestTypes.REQ_BARCODE:
                if (resultCode == RESULT_OK) {


                    this.searchText.setText(data.getStringExtra("result"));
                }
                return;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public void onSelected(PuntoPresa item) {

        // The request is set before switching pages so that onPageSelected(1) sees a non-null
        // presa and shows the button.
        puntiErogazioneFragment.request(item);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onRequestModification(PuntoPresa item) {

        Intent intent=new Intent(PuntiPagerActivity.this, PuntoPresaActivity.class);
        intent.putExtra("punto_presa_id", item.punto_presa_id);
        // Uses the configuration last chosen in the spinner, passed as its id.
        intent.putExtra("configurazione", configurazione.getId());
        startActivity(intent);
    }

    @Override
    public void onSelected(PuntoErogazione item) {

        //TODO: magari scrollare agli altri erogatori di quella presa?
    }

    @Override
    public void onRequestModification(PuntoErogazione item) {

        Intent intent=new Intent(PuntiPagerActivity.this, PuntoErogazioneActivity.class);
        // Opens the erogazione editor for an existing item by its id, unlike the button, which
        // passes only the presa id.
        intent.putExtra("punto_erogazione_id", item.punto_erogazione_id);
        startActivity(intent);
    }

    public void onSearchPresaOrErogazioneButtonClicked(View v) {

        startActivityForResult(new Intent(this, QrCodeActivity.class), AppConsts.ActivityRequestTypes.REQ_BARCODE);
    }


    public void onFiltersButtonClicked(View v) {

        new AlertDialog.Builder(this)
                .setTitle("Ordina per:")
                .setItems(new CharSequence[] {"Codice","Data di creazione"}, (dialog, which) -> {

                    // which is 0 for "Codice" and 1 for "Data di creazione"; the erogazione
                    // fragment uses the stored value only when no presa is requested, since its
                    // per-presa query ignores it.
                    sharedPreferences.set("preseSortType", which);
                    puntiPresaFragment.refresh();
                    puntiErogazioneFragment.refresh();
                    dialog.dismiss();
                })
                .show();
    }
}
