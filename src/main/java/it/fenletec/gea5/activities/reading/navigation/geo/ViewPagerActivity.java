/*
 * Runs meter-reading navigation as a swipeable drill-down of pages held in one shared fragment
 * list: work orders, then entities, then a linear list, cities or route, then addresses, house
 * numbers and readings. setCurrentItem appends a page when the user goes one level deeper.
 * onPageSelected and onBackPressed drop the pages beyond the one shown and clear the global
 * AppContext filters for every deeper level. A side drawer switches the navigation mode, which
 * rebuilds the list in changeNavigationMode, and also opens extra readings, search or the exit.
 * Serial-number lookups from the text box, a QR scan or an external NFC app each resolve to a
 * Lettura shown in ReadingActivity, while parsed radio frames delivered through the Bluetooth
 * callback are stored as readings and RadioDato rows.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.puntiprese.PuntiPagerActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.activities.reading.FragmentSearchLetture;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSearchActivity;
import it.fenletec.gea5.activities.reading.mode_linear.LavorazioniFragment;
import it.fenletec.gea5.activities.reading.mode_linear.LinearReadingFragment;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.activities.reading.mode_route.RouteFragment;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.adapter.DrawerReadingAdapter;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import it.fenletec.gea5.custom_view.DirectionViewPager;
import it.fenletec.gea5.custom_view.SwipeDirection;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.services.LogService;
import it.fenletec.maddalena_169.Maddalena169Callback;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.wmbus.config.UsbModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Listens to its own pager's page changes and acts as the radio callback. Navigation state lives
 * in static AppContext and ReadingContext fields, so the page fragments and this activity read and
 * write the same filters, mode and current reading.
 */
public class ViewPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, Maddalena169Callback {

    /**
     * Lets onActivityResult tell the external NFC app's result apart from the QR, search and
     * filter results.
     */
    private static final int CRYPTO_NFC_REQUEST_CODE = 5102;
    private ViewPager mViewPager;
    /**
     * The adapter is given this same list instance, so adding or removing here or through
     * mPagerAdapter.fragments changes the pages directly. Every change must be followed by
     * notifyDataSetChanged, or the pager and the list disagree on the page count.
     */
    private List<Fragment> fragments = new Vector<>();
    private ViewPagerAdapter mPagerAdapter;
    private Appalto mAppalto;
    private EditText mSearchText;
    private ImageView mButtonFilter;
    //Drawer
    private DrawerLayout mDrawer;
    private RecyclerView.Adapter mDrawerAdapter;

    /**
     * Kept so the linear page can be recognised and reused. It is set to null whenever the mode
     * has no linear page.
     */
    private LinearReadingFragment mLinearFrag;
    private PagerTabStrip pagerTabStrip;
    private FloatingActionButton floatingActionButton;
    private FloatingActionButton nfcFloatingActionButton;

    /**
     * Parallel to mDrawerIcons, with one string resource per drawer row. The contents chosen in
     * onCreate decide how onItemSelected has to shift positions.
     */
    private int mDrawerTitles[];
    private int mDrawerIcons[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nav_pager);
        // Each creation starts in linear mode, so the third page built below is the linear reading
        // list.
        ReadingContext.readingModeLinear = true;
        // The concrete DirectionViewPager type is needed later to restrict swiping to one
        // direction.
        mViewPager = (DirectionViewPager) findViewById(R.id.viewPagerContent);
        mButtonFilter = (ImageView) findViewById(R.id.buttonFilter);
        mSearchText = (EditText) findViewById(R.id.pagerTxtSearchText);

        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(Color.WHITE);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        nfcFloatingActionButton = (FloatingActionButton) findViewById(R.id.nfcFab);

        // The NFC button appears only when the external NFC app's launch intent can be resolved,
        // that is, when the app is installed.
        if (getCryptoNfcIntent() == null) {
            nfcFloatingActionButton.hide();
        }

        // With an active prese configuration the drawer gets an extra first row for prese. The
        // drawer then has four rows instead of three, and the switch in onItemSelected is numbered
        // for this longer layout.
        if (PreseDAO.hasActiveConfigurazione()) {
            mDrawerTitles = new int[]{
                    R.string.drawer_prese,
                    R.string.drawer_reading_extra,
                    R.string.search,
                    R.string.drawer_come_home,

            };

            mDrawerIcons = new int[]{
                    android.R.drawable.ic_menu_more,
                    android.R.drawable.ic_menu_add,
                    android.R.drawable.ic_menu_search,
                    android.R.drawable.ic_menu_revert
            };
        } else {
            mDrawerTitles = new int[]{
                    R.string.drawer_reading_extra,
                    R.string.search,
                    R.string.drawer_come_home,
            };

            mDrawerIcons = new int[]{
                    android.R.drawable.ic_menu_add,
                    android.R.drawable.ic_menu_search,
                    android.R.drawable.ic_menu_revert
            };
        }

        //VIEWPAGER

        mViewPager.addOnPageChangeListener(this);

        // Initial pages are 0 work orders, 1 entities and 2 the linear list. Deeper pages are
        // added later by setCurrentItem.
        fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));

        if (ReadingContext.readingModeLinear) {
            mLinearFrag = LinearReadingFragment.newInstance();
            fragments.add(mLinearFrag);
        } else {
            fragments.add(Fragment.instantiate(this, Fragment1Comuni.class.getName()));
        }

        // The adapter shares the fragments list rather than copying it, which is what lets
        // changeNavigationMode and onBackPressed edit the pages in place.
        mPagerAdapter = new ViewPagerAdapter(super.getSupportFragmentManager(), fragments);
        ((DirectionViewPager) mViewPager).setAllowedSwipeDirection(SwipeDirection.LEFT);
        mViewPager.setAdapter(mPagerAdapter);

        // The drawer is built once here, with counts and the work order read now; onDrawerOpened
        // refreshes the counts later.
        setDrawerMenu();

        // Colours the filter button red when AppContext.Filters reports an active filter, and
        // transparent otherwise.
        updateFiltersButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so radio frames reach saveReadingParsed only
        // while this activity is in the foreground.
        if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
            WalkBySdk.Bluetooth().unregisterMaddalena169Callback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens only when BuildConfig.usbModel selects this radio model. Other
        // builds never receive the callback methods below.
        if (BuildConfig.usbModel == UsbModel.MADDALENA_169) {
            WalkBySdk.Bluetooth().registerMaddalena169Callback(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reloads only the visible page when coming back from another activity. That is page 5
        // when the work order has a house-number section, page 4, the linear page 2, or the route
        // page 3. Each page is looked up through the adapter and cast to FragmentPageViewBase.
        if ((mAppalto != null && mAppalto.flag_sezione_civici > 0 && mViewPager.getCurrentItem() == 5) ||
                mViewPager.getCurrentItem() == 4) {
            //aggiorna solo il fragment visibile
            FragmentPageViewBase prevFragment = (FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            prevFragment.reloadFragment();
        } else if (ReadingContext.readingModeLinear && mLinearFrag != null && mViewPager.getCurrentItem() == 2) {
            FragmentPageViewBase prevFragment = (FragmentPageViewBase) mPagerAdapter.getItem((mViewPager.getCurrentItem()));
            if (prevFragment instanceof LinearReadingFragment)
                prevFragment.reloadFragment();
        } else if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE && mViewPager.getCurrentItem() == 3) {
            FragmentPageViewBase prevFragment = (FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            prevFragment.reloadFragment();
        }

        // The search overlay, when open, is refreshed as well, because it sits above the pager and
        // is not one of its pages.
        if (ReadingContext.searchFragment != null) {
            ReadingContext.searchFragment.reloadFragment();
        }

        System.gc();
    }

    /**
     * Builds the drawer list, its adapter and listeners, and the toggle that refreshes the counts.
     * Must run after mDrawerTitles and mDrawerIcons are set.
     */
    private void setDrawerMenu()  {
        RecyclerView mDrawerRecyclerView;
        RecyclerView.LayoutManager mDrawerLayoutManager;
        mDrawerRecyclerView = (RecyclerView) findViewById(R.id.drawer_recycler_view);
        mDrawerRecyclerView.setHasFixedSize(true);

        // The two counts differ only in which argument carries "LET". letture is passed as the
        // done figure and nonTrattati as the to-do figure, matching the fields that onDrawerOpened
        // refreshes.
        int nonTrattati = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
        int letture = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);

        // Without a chosen entity the work order for ente id 1 is loaded. mAppalto decides whether
        // route navigation is offered and whether page 4 holds house numbers.
        if (mAppalto == null) {
            if (AppContext.OldFilters.enteId > 0) {
                mAppalto = CommonsDAO.getAppaltoByEnteId(AppContext.OldFilters.enteId);
            } else {
                mAppalto = CommonsDAO.getAppaltoByEnteId(1);
            }
        }

        // The options are matched later by their label text, not by position, so the conditional
        // route entry at the end does not shift the others.
        List<String> navigationTypes = new ArrayList<>();
        navigationTypes.add(getString(R.string.drawer_change_navigation_single));
        navigationTypes.add(getString(R.string.drawer_change_navigation_multi));
        navigationTypes.add(getString(R.string.drawer_change_navigation_map));

        if (mAppalto != null && mAppalto.navigation_route > 0) {
            navigationTypes.add(getString(R.string.drawer_change_navigation_route));
        }

        mDrawerAdapter = new DrawerReadingAdapter(getApplicationContext(),
                mDrawerTitles,
                mDrawerIcons,
                navigationTypes,
                letture,
                nonTrattati);

        ((DrawerReadingAdapter) mDrawerAdapter).setOnItemClickListener(new DrawerReadingAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position) {
                Log.d("GEA_LOG_DEBUG", "ARRIVED,, drawer click item :  " + position);

                // Without a prese configuration the prese row is missing, so positions 1 to 3 are
                // raised to 2 to 4 to reach the same cases. For example, the extra-reading row at
                // position 1 becomes case 2.
                if (position > 0 && !PreseDAO.hasActiveConfigurazione()) {
                    position++;
                }

                switch (position) {
                    // A position of -1 opens the statistics screen, and a failure to start it is
                    // reported through logException as an alert.
                    case -1: {
                        try {
                            Intent i = new Intent(getApplicationContext(), StatisticsActivity.class);
                            startActivity(i);
                        } catch (Exception ex) {
                            logException(ex, UIHelper.MessageTypes.Alert);
                        }
                    }
                    break;

                    case 1 : {
                        startActivity(new Intent(ViewPagerActivity.this, PuntiPagerActivity.class));
                    }
                    break;

                    case 2: {

                        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                                "APERTURA_LETTURE_NAVIGAZIONE: DRAWER LETTURA EXTRA");

                        // Selects each entity that has at least one reading in state ASS, CAR or
                        // LET, one row per entity, ordered by description.
                        final List<Ente> enti = new Select().from(Ente.class).as("e")
                                .join(Lettura.class).as("l")
                                .on("e.ente_id = l.ente_id")
                                .where("l.stato IN ('ASS', 'CAR', 'LET')")
                                .groupBy("e.ente_id")
                                .orderBy("e.ente_descrizione").execute();

                        // With no entities the user is told to pick a work order first. With one
                        // entity the extra reading opens directly. With several, a picker lists
                        // the descriptions, and its index maps straight back into enti.
                        switch (enti.size()) {
                            case 0:
                                new AlertDialog.Builder(ViewPagerActivity.this)
                                        .setTitle(android.R.string.dialog_alert_title)
                                        .setMessage("Devi selezionare una lavorazione per poter effettuare una lettura extra.")
                                        .setPositiveButton(android.R.string.ok, null).show();
                                break;

                            case 1:
                                openLetturaExtra(enti.get(0));
                                break;

                            default:
                                String[] dialogItems = new String[enti.size()];
                                for (int i = 0; i < enti.size(); i++)
                                    dialogItems[i] = enti.get(i).ente_descrizione;

                                new AlertDialog.Builder(ViewPagerActivity.this)
                                        .setTitle("Seleziona ente")
                                        .setItems(dialogItems, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                openLetturaExtra(enti.get(which));

                                                dialog.dismiss();
                                            }
                                        }).show();

                                break;
                        }
                    }

                    break;
                    case 3:
                    {
                        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                                "APERTURA_LETTURE_NAVIGAZIONE: DRAWER RICERCA");

                        // The drawer is closed before the search screen starts; its result comes
                        // back as REQ_VIEWPAGER_READING_SEARCH.
                        mDrawer.closeDrawers();
                        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.search));
                        Intent intent =  new Intent(getApplicationContext(), ReadingSearchActivity.class);
                            startActivityForResult(intent, AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_SEARCH);
                        }
                        break;

                    case 4 : {
                        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                                "APERTURA_LETTURE_NAVIGAZIONE: DRAWER HOME");

                        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_come_home));
                        // Going home clears both filter sets and the search parameters before
                        // finishing, so the next navigation starts empty.
                        AppContext.OldFilters.clearAll();
                        AppContext.Filters.searchParams = new ReadingSearchParams();
                        finish();
                    }
                    break;

                }
            }

            @Override
            public void onSpinnerSelected(View view, int position, String value) {

                // Map mode hides both buttons. Every other mode shows the main button and, only if
                // the NFC app is installed, the NFC button. A label matching no option leaves the
                // mode unchanged but still rebuilds the pages.
                boolean shouldShowFabs = true;

                if (value.equals(getString(R.string.drawer_change_navigation_single))) {
                    ReadingContext.readingModeType = AppConsts.NavigationType.NAVIGATION_LINEAR;
                    ReadingContext.readingModeLinear = true;
                } else if(value.equals(getString(R.string.drawer_change_navigation_multi))) {
                    ReadingContext.readingModeType = AppConsts.NavigationType.NAVIGATION_GEO;
                    ReadingContext.readingModeLinear = false;
                } else if(value.equals(getString(R.string.drawer_change_navigation_route))) {
                    ReadingContext.readingModeType = AppConsts.NavigationType.NAVIGATION_ROUTE;
                    ReadingContext.readingModeLinear = false;
                } else if(value.equals(getString(R.string.drawer_change_navigation_map))) {
                    shouldShowFabs = false;
                    ReadingContext.readingModeType = AppConsts.NavigationType.NAVIGATION_MAP;
                    ReadingContext.readingModeLinear = false;
                }

                if (shouldShowFabs) {
                    floatingActionButton.show();
                    if (getCryptoNfcIntent() != null) {
                        nfcFloatingActionButton.show();
                    }
                } else {
                    floatingActionButton.hide();
                    nfcFloatingActionButton.hide();
                }

                mDrawer.closeDrawers();
                // The pages are rebuilt from the readingModeType just set, which also resets the
                // location filters and returns to page 0.
                changeNavigationMode();
            }

        });

        mDrawerRecyclerView.setAdapter(mDrawerAdapter);

        mDrawerLayoutManager = new LinearLayoutManager(this);
        mDrawerRecyclerView.setLayoutManager(mDrawerLayoutManager);

        // mDrawer is assigned after the click listener is attached; the listener reads it only
        // when a row is tapped.
        mDrawer =  findViewById(R.id.drawer_layout);
        // The toggle is built on a new Toolbar that is never added to the layout. It is used here
        // for its drawer callbacks.
        ActionBarDrawerToggle mDrawerToggle =
                new ActionBarDrawerToggle(this,
                        mDrawer,
                        new Toolbar(getApplicationContext()), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);

                        ((DrawerReadingAdapter)mDrawerAdapter).mReadingTodo = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
                        ((DrawerReadingAdapter)mDrawerAdapter).mReadingDone = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
                        ((DrawerReadingAdapter)mDrawerAdapter).mReadingNavigationSelected = ReadingContext.readingModeType;
                        // Redraws the drawer so the refreshed counts and the highlighted
                        // navigation mode are shown each time it opens.
                        mDrawerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };

        mDrawer.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting a page first clears the filters of deeper levels, then keeps only pages 0 to
        // position. For example, swiping from page 3 back to page 1 with four pages leaves two
        // pages. Finally the page now shown is reloaded.
        updateFilterBaseOnSelectedPage(position);

        removeFragmentsPagerExceeding(position + 1);

        // Only pages derived from FragmentPageViewBase can be reloaded; other fragments are left
        // as they are.
        if (this.mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof FragmentPageViewBase) {
            ((FragmentPageViewBase) this.mPagerAdapter.getItem(mViewPager.getCurrentItem())).reloadFragment();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void openLetturaExtra(Ente ente) {
        mDrawer.closeDrawers();

        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_reading_extra));
        Intent i = new Intent(this, ExtraReadingActivity.class);
        // ExtraReadingActivity receives the chosen entity through the "ente_id" extra.
        i.putExtra("ente_id", ente.ente_id);
        startActivity(i);
    }

    public void pagerBtnSearchClick(View view) {
        // An empty search box only shows a warning. Otherwise the serial number goes into the
        // shared search parameters that the search fragment reads.
        if (mSearchText.getText().toString().equals("")) {
            UIHelper.showMessage(ViewPagerActivity.this,
                    getResources().getString(R.string.std_alert_warning_title),
                    getResources().getString(R.string.alert_insert_matricola));
            return;
        }
        AppContext.Filters.searchParams.matricola = mSearchText.getText().toString();

        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                "APERTURA_LETTURE_NAVIGAZIONE: RICERCA MATRICOLA DA NAVIGAZIONE matricola="+AppContext.Filters.searchParams.matricola);
        try {
            Log.d("GEA_LOG_DEBUG", "READING SEARCH " + mSearchText.getText().toString());
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("res_params", AppContext.Filters.searchParams);
            intent.putExtras(b);

            // The result carrying the search parameters is only delivered if this activity later
            // finishes. The search itself runs as a fragment on top of the pager.
            setResult(Activity.RESULT_OK, intent);

            UIHelper.forceCloseKeyboard(this);

            // Stores the reading that was current before the search in ReadingContext, because the
            // search fragment becomes the current context.
            ReadingContext.beforeTheSeaarchReading = ReadingContext.getCurrentLettura();

            ReadingContext.searchFragment = FragmentSearchLetture.newInstance();
            // The search fragment is added over reading_container with a back-stack entry, which
            // onBackPressed pops. commitAllowingStateLoss lets the commit run even after the state
            // has been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.reading_container, ReadingContext.searchFragment, "search")
                                            .addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    public void pagerBtnQrCodeClick(View view) {
        // The scanned text comes back under REQUEST_CODE in the "result" extra and is looked up as
        // a serial number or a supply point.
        startActivityForResult(new Intent(this, QrCodeActivity.class), BaseActivity.REQUEST_CODE);
    }

    public void pagerBtnNfcClick(View v) {
        Intent intent = getCryptoNfcIntent();
        if (intent != null) {
            // Asks the NFC app to read a tag. Clearing the flags drops the new-task flag that
            // package launch intents carry, which would otherwise stop the app's result from being
            // delivered to this activity.
            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
            intent.setFlags(0);

            startActivityForResult(intent, CRYPTO_NFC_REQUEST_CODE);
        }
    }

    private Intent getCryptoNfcIntent() {
        // Returns null when no app with that package is installed; onCreate and onSpinnerSelected
        // use this to decide whether to show the NFC button.
        return getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
    }

    public void pagerBtnFiltersClick(View view) {
        try {
            UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                    "APERTURA_LETTURE_NAVIGAZIONE:  APERTURA FILTRI");
            Intent i = new Intent(this, ActivityNavFilters.class);
            startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER);
        } catch (Exception ex) {
            Log.e("FENLETEC", "Errore pagerBtnFiltersClick " + ex);
        }
    }

    public void launchPopUpAndRefreshViewPager(Intent i) {
        // ReadingContext.currentContentFragment is cleared before ReadingActivity starts, and its
        // result arrives as REQ_VIEWPAGER_READING.
        ReadingContext.currentContentFragment = null;
        startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The QR and NFC cases return early, so their results are not forwarded to
        // ReadingContext.currentExtraFragment. Every other request code falls through to that
        // forwarding.
        switch (requestCode) {
            case BaseActivity.REQUEST_CODE:
                 if (resultCode == Activity.RESULT_OK) {
                    findLetturaByMatricolaOrPuntoErogazione(data.getStringExtra("result"));
                 }
                return;

            case CRYPTO_NFC_REQUEST_CODE:
                // The NFC app reports STATUS "OK" and sends DATA_READ as a flat JSON object, which
                // Gson parses into a string map. For example, {"detachment_number":"A1"} searches
                // for "A1". Any other status, or no data, is ignored.
                if (data != null && "OK".equals(data.getStringExtra("STATUS"))) {
                    findLetturaByMatricolaOrPuntoErogazione(
                            new Gson()
                            .<Map<String, String>>fromJson(
                                    data.getStringExtra("DATA_READ"),
                                    new TypeToken<Map<String, String>>() {}.getType()
                            )
                            .get("detachment_number")
                    );
                }
                return;

            case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING:
                break;

            case AppConsts.ActivityRequestTypes.REQ_SEARCH_FRAGMENT:
                // A result from the search fragment closes it through the same path as the back
                // key.
                onBackPressed();
                break;

            case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER:
                // The filter screen's result goes to the page currently shown, which applies the
                // filters, and then the filter button colour is updated.
                mPagerAdapter.getItem(mViewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
                updateFiltersButton();
                break;
        }

        // An open extra-reading fragment receives every result that reaches this point, including
        // those already handled above.
        if (ReadingContext.currentExtraFragment != null) {
            ReadingContext.currentExtraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateFiltersButton() {
        if (AppContext.Filters.isFilterEnabled())
            mButtonFilter.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        else
            mButtonFilter.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Appends the page for item only when the list is still too short, then moves the pager there,
     * so calling it again never adds a duplicate. For example, in multi mode with three pages,
     * calling it with 3 adds the address page and shows it.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.d("LOG_PAGER_READINGS", "reloadFragment SET ITEM = " + item);

        // Entering page 2 reloads the work order for the chosen entity, so that the later choice
        // between house numbers and readings on page 4 uses the right mP flag.
        if (item == 2) {
            //aggiorna l'appalto
            mAppalto = CommonsDAO.getAppaltoByEnteId(AppContext.OldFilters.enteId);
        }

        if (ReadingContext.readingModeLinear) {
            // lista
            if (item == 1 && mPagerAdapter.fragments.size() < 2) {
                mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                mPagerAdapter.notifyDataSetChanged();
            } else if (mPagerAdapter.fragments.size() < 3) {

                if (mLinearFrag == null)
                    mLinearFrag = LinearReadingFragment.newInstance();

                mPagerAdapter.fragments.add(mLinearFrag);
                mPagerAdapter.notifyDataSetChanged();
                pagerTabStrip.refreshDrawableState();
            }
        } else {
            // navigazione multipla o percorso
            switch (item) {
                // In multi or route mode each level adds one page. Route mode uses route then
                // readings at 2 and 3. Multi mode uses cities, addresses, then house numbers or
                // readings at 4 depending on the work order, and readings at 5.
                case 1: {
                    if (mPagerAdapter.fragments.size() < 2) {
                        mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
                break;

                case 2: {
                    if (mPagerAdapter.fragments.size() < 3) {
                        if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE) {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, RouteFragment.class.getName()));
                        } else {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment1Comuni.class.getName()));
                        }
                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
                break;

                case 3: {
                    if (mPagerAdapter.fragments.size() < 4) {

                        if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE) {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                        } else {

                            mPagerAdapter.fragments.add(Fragment2Indirizzi.newInstance());
                        }

                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
                break;

                case 4: {
                    if (mPagerAdapter.fragments.size() < 5) {
                        //se ho la sezione civici
                        if (mAppalto != null && mAppalto.flag_sezione_civici > 0) {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment2Civici.class.getName()));
                            mPagerAdapter.notifyDataSetChanged();
                        } else {
                            //se non ho la sezione civici salto direttamente alle letture
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 5: {
                    if (mPagerAdapter.fragments.size() < 6) {

                        mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                        mPagerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }

        // The page is added before the pager moves, so the pager's target index already exists.
        mViewPager.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void onBackPressed() {
        // Both LogStep calls record the page and the concatenated filter values, so the back
        // action can be traced in the step log.
        Log.d("LOG_PAGER_READINGS", "reloadFragment onBackPressed clicked , current item " + mViewPager.getCurrentItem());

        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                "APERTURA_LETTURE_NAVIGAZIONE: BACK current page:" + mViewPager.getCurrentItem());

        UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP",
                "APERTURA_LETTURE_NAVIGAZIONE: BACK filters:" + AppContext.OldFilters.progressivo + AppContext.Filters.progressivo + " " +
                                                                AppContext.OldFilters.ente + AppContext.Filters.ente + " " +
                                                                AppContext.OldFilters.localita + AppContext.Filters.zona + " " +
                                                                AppContext.OldFilters.zona + " " + AppContext.Filters.localita + " " +
                                                                AppContext.OldFilters.indirizzo + AppContext.Filters.indirizzo + " " +
                                                                AppContext.OldFilters.civico + AppContext.Filters.civico + " " +
                                                                ReadingContext.currentPosition);

        // An open extra-reading fragment is closed by the default back handling first, before any
        // page or filter changes.
        if (ReadingContext.currentExtraFragment != null) {
            ReadingContext.currentExtraFragment = null;
            super.onBackPressed();
            return;
        }

        // An open search overlay is closed next. Its serial number and order are cleared, the text
        // box is emptied and its back-stack entry is popped.
        if (ReadingContext.searchFragment != null) {
            ReadingContext.searchFragment = null;
            AppContext.Filters.searchParams.matricola = "";
            AppContext.Filters.searchParams.progressiveOrder = "";
            mSearchText.setText("");
            getSupportFragmentManager().popBackStack();
            return;
        }

        // On the first page, back clears every filter, the search parameters and the reading
        // context, then leaves the activity.
        if (mViewPager.getCurrentItem() == 0) {
            AppContext.OldFilters.clearAll();
            AppContext.Filters.searchParams = new ReadingSearchParams();
            ReadingContext.clear();
            super.onBackPressed();
        } else {
            // On a deeper page, back clears the filters of this level and deeper, moves to the
            // previous page, and drops the current page and all after it. For example, back on
            // page 3 moves to page 2 and leaves three pages.
            int pos = mViewPager.getCurrentItem();
            switch (pos) {
                case 1:
                    // Leaving the entity page also clears the progressive number and the current
                    // position, whatever the mode.
                    AppContext.OldFilters.progressivo = 0;
                    AppContext.Filters.progressivo = 0;
                    AppContext.OldFilters.ente = "";
                    AppContext.Filters.ente = "";
                    AppContext.OldFilters.enteId = 0;
                    AppContext.Filters.enteId = 0;
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    ReadingContext.currentPosition = 0;
                    break;

                case 2:
                    // currentPosition is reset only in the mode whose list lives at this depth:
                    // linear here, route at page 3 and multi at page 4.
                    AppContext.OldFilters.ente = "";
                    AppContext.Filters.ente = "";
                    AppContext.OldFilters.enteId = 0;
                    AppContext.Filters.enteId = 0;
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    //clear his only single navigation
                    if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_LINEAR)
                        ReadingContext.currentPosition = 0;
                    break;

                case 3:
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    //clear route position
                    if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE)
                        ReadingContext.currentPosition = 0;
                    break;

                case 4:
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    //clear his only multi reading navigation
                    if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_GEO)
                        ReadingContext.currentPosition = 0;
                    break;

                case 5: {
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    break;
                }
            }


            // The pager moves before the list shrinks, so the page being removed is no longer the
            // one shown.
            mViewPager.setCurrentItem(pos - 1, true);

            // Always removes at index pos, because each removal shifts the remaining pages down by
            // one.
            while (pos < mPagerAdapter.fragments.size()) {
                mPagerAdapter.fragments.remove(pos);
            }
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    private void changeNavigationMode() {
        //Reset filters
        AppContext.Filters.progressivo = 0;
        AppContext.Filters.localita = "";
        AppContext.Filters.comune = "";
        AppContext.Filters.zona = "";
        AppContext.Filters.indirizzo = "";

        AppContext.OldFilters.progressivo = 0;
        AppContext.OldFilters.localita = "";
        AppContext.OldFilters.comune = "";
        AppContext.OldFilters.zona = "";
        AppContext.OldFilters.indirizzo = "";

        ReadingContext.listReadings = null;
        ReadingContext.selectedMarker = null;
        ReadingContext.setCurrentLettura(null); /* clear clicked one */

        // Clears the shared list that the adapter also holds, so the old pages are gone once
        // notifyDataSetChanged runs.
        fragments.clear();

        // Cases are matched against readingModeType. Value 0 gets work orders, entities and a new
        // linear list. Values 1 and 2 get the first two pages, with deeper ones added by
        // setCurrentItem. Value 4 gets only the map page.
        switch (ReadingContext.readingModeType) {
            case 0:
                mLinearFrag = LinearReadingFragment.newInstance();
                fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                fragments.add(mLinearFrag);
                break;

            case 1:
            case 2:
                mLinearFrag = null;
                fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                break;

            case 4:
                mLinearFrag = null;
                fragments.add(Fragment.instantiate(this, MapFragment.class.getName()));
                break;
        }

        mPagerAdapter.notifyDataSetChanged();
        pagerTabStrip.refreshDrawableState();
        // Each mode starts on its first page.
        mViewPager.setCurrentItem(0);
    }

    /**
     * Appends a linear list, created by newInstance(true), after the map page and shows it as page
     * 1.
     */
    public void changeToLinearModeFromMap() {
        mLinearFrag = LinearReadingFragment.newInstance(true);
        fragments.add(mLinearFrag);
        mPagerAdapter.notifyDataSetChanged();
        pagerTabStrip.refreshDrawableState();
        mViewPager.setCurrentItem(1);
    }

    /**
     * Reaching a page clears the filters of every deeper level. For example, page 2 keeps ente and
     * enteId but clears localita, comune, zona, indirizzo and civico. Only pages 0 and 1 reset
     * currentPosition.
     */
    private void updateFilterBaseOnSelectedPage(int page) {
        switch (page) {
            case 0:
            {
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.progressivo = 0;
                AppContext.Filters.progressivo = 0;
                AppContext.OldFilters.ente = "";
                AppContext.Filters.ente = "";
                AppContext.OldFilters.enteId = 0;
                AppContext.Filters.enteId = 0;
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                ReadingContext.currentPosition = 0;
            }
                break;


            case 1:
            {
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.ente = "";
                AppContext.Filters.ente = "";
                AppContext.OldFilters.enteId = 0;
                AppContext.Filters.enteId = 0;
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                ReadingContext.currentPosition = 0;
            }
                break;

            case 2:
            {
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
            }
                break;

            case 3:
            {
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
            }
                break;

            case 4:
            {
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
            }
                break;
        }
    }

    @Override
    public void usbConnected() {

    }

    @Override
    public void usbChannelOpen() {

    }

    @Override
    public void usbChannelClosed() {

    }

    @Override
    public void snifferMaddalena169(Date date, String message, String matricolaRadio) {
        // Raw frames are stored only until Sniffer.isLimitReached reports the limit. Each row
        // keeps the message, the radio serial, the detection time and inviato set to 0.
        if (!Sniffer.isLimitReached()) {

            Sniffer sniffer = new Sniffer();
            sniffer.raw_message = message;
            sniffer.inviato = 0;
            sniffer.matricola_radio = matricolaRadio;
            // The formatter is created on each call; its pattern puts the date and the time on
            // either side of a hyphen.
            final SimpleDateFormat DATA_SNIFFER_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
            sniffer.data_ora_rilevazione = DATA_SNIFFER_FORMAT.format(date);
            sniffer.save();
        }
    }

    @Override
    public void saveReadingParsed(Map<String, String> values) {
        //Reperisco la lettura associata alla matricola radio
        Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(values.get("matricola_radio"));

        //Senza lettura associata i dati radio non possono essere collegati
        if (lettura == null) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata per matricola non trovata.");
            return;
        }

        //Se la lettura da salvare ha stato LET o SPE non viene salvata
        if (lettura.stato.equals("LET") || lettura.stato.equals("SPE")) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata perché già eseguita.");
            return;
        }

        //Se la lettura da salvare ha guasto_metrologico maggiore di 0 non viene salvata
        if (lettura.guasto_metrologico > 0) {
            LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata perché GUASTO METROLOGICO");
            return;
        }

        // When portata_base is "N/A" the reading itself is left unchanged, but the radio data
        // entries below are still stored.
        if (lettura != null && !values.get("portata_base").equals("N/A")) {
            //Se in questo momento stiamo tentando di registrare una lettura non trovata
            //viene dato errore e scartata la registrazione
            if (lettura == null) {
                LogService.geaLog(this, "BLUETOOTH", "Lettura ignorata per matricola non trovata.");
                return;
            }

            //se il gps helper non esiste ne creo uno
            if (AppContext.gpsHelper == null) {
                AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);
            }

            lettura.raw_message = values.get("raw_message");
            lettura.data_lettura = JavaHelper.getCurrentDateString();// --data odierna

            // Marks the reading as read and remote-read. An existing note "x" becomes "[LETTURA
            // WALKBY] - x", and an empty note becomes just the prefix.
            lettura.stato = "LET";
            lettura.telelettura = 1;
            lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota) ? "" : " - " + lettura.nota);

            // Every detection row of the reading gets the same current time and the same value,
            // converted from the frame.
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();

                // portata_base arrives in litres and is stored in m3 using integer division, so
                // "12345" becomes "12".
                int intValueLitres = Integer.parseInt(values.get("portata_base"));  //--litri
                int intValueM3 = intValueLitres / 1000;

                rilevazione.lettura = String.valueOf(intValueM3);    //--m3

                if(!rilevazione.lettura.trim().isEmpty()) {
                    lettura.lettura_eseguita = "E";
                }
                else {
                    lettura.lettura_eseguita = "N";
                }
                // Each detection is saved separately, before the parent reading, which
                // ReadingHelper prepares and then saves.
                rilevazione.save();
            }
            //Salvo la Lettura con tutte le informazioni relative
            ReadingHelper.prepareLetturaForRadioSave(lettura);

            lettura.save();

            LogHelper.logLettura(lettura);

            //Notifico l'aggiornamento della lettura
            Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
            broadcastIntent.putExtra("id", lettura.lettura_id);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }

        //Inserimento informazioni radio dati
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            System.out.println("Key: " + key + ", Value: " + value);

            // Entries are kept unique per radio serial and key: a key already stored for this
            // radio is logged and skipped.
            RadioDato radioDatoSalvato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(values.get("matricola_radio"), key);

            if (radioDatoSalvato != null) {
                LogService.geaLog(this, "BLUETOOTH", "Informazioni ignorate per matricola radio - chiave  già registrate");
            } else {
                // error_flags is decoded by AlarmManage into alarms for the "MAD169" model. Each
                // alarm gets its own row with key ERROR_APP and the alarm value, and then the raw
                // flags row holds all descriptions joined by ", ". For example, alarms A and B
                // produce three rows, the last described as "A, B".
                if (key.equals("error_flags")) {
                    AlarmManage alarmManage = new AlarmManage();
                    ArrayList<SingleAlarm> errorFlags = alarmManage.getAlarmDescription(Integer.parseInt("" + value), "MAD169");

                    String concatDescriptions = "";
                    for (SingleAlarm alarm : errorFlags) {

                        if (!concatDescriptions.isEmpty()) {
                            concatDescriptions += ", ";
                        }
                        concatDescriptions += alarm.desc;

                        RadioDato radioDato = new RadioDato();
                        radioDato.matricola_radio = values.get("matricola_radio");
                        radioDato.ente_id = lettura.ente_id;
                        radioDato.lettura_id = lettura.lettura_id;
                        radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioDato.chiave = "ERROR_APP";
                        radioDato.valore = String.valueOf(alarm.val);
                        radioDato.uuid = UUID.randomUUID().toString();
                        radioDato.descrizione = alarm.desc;
                        radioDato.fabbricante = values.get("manufacturer");

                        radioDato.save();
                        LogHelper.logRadioDato(radioDato);
                    }

                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = values.get("matricola_radio");
                    radioDato.ente_id = lettura.ente_id;
                    radioDato.lettura_id = lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = "" + value;
                    radioDato.uuid = UUID.randomUUID().toString();
                    radioDato.descrizione = concatDescriptions;
                    radioDato.fabbricante = values.get("manufacturer");

                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                } else {
                    // Other keys are stored with their value as text, without a description or
                    // manufacturer.
                    RadioDato radioDato = new RadioDato();
                    radioDato.matricola_radio = values.get("matricola_radio");
                    radioDato.ente_id = lettura.ente_id;
                    radioDato.lettura_id = lettura.lettura_id;
                    radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    radioDato.chiave = key;
                    radioDato.valore = "" + value;
                    radioDato.uuid = UUID.randomUUID().toString();

                    radioDato.save();
                    LogHelper.logRadioDato(radioDato);
                }
            }
        }
    }

    /**
     * Serves pages straight from the shared fragment list. getItemPosition returns POSITION_NONE
     * for fragments no longer in the list, so the pager destroys them after notifyDataSetChanged,
     * and returns the list index for the rest, so pages that moved are placed again.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        private ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // In map mode every page takes the map title, whatever its position.
            switch (ReadingContext.readingModeType) {
                case 4:
                    return getString(R.string.pager_map);
            }

            // Otherwise the titles follow the pages that setCurrentItem builds. For example, page
            // 2 is titled list, route or city by mode, and page 4 is titled house numbers only
            // when the work order has that section.
            switch (position) {
                case 0:
                    return getString(R.string.pager_lavorazioni);
                case 1:
                    return getString(R.string.pager_enti);
                case 2:
                {
                    if (ReadingContext.readingModeLinear)
                        return getString(R.string.pager_list);

                    if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE)
                        return getString(R.string.pager_route);
                    else
                        return getString(R.string.pager_city);
                }

                case 3:
                {
                    if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_ROUTE)
                        return getString(R.string.pager_users);
                    else
                        return getString(R.string.pager_adress);
                }

                case 4:
                {
                    if (mAppalto != null && mAppalto.flag_sezione_civici > 0)
                        return getString(R.string.pager_streetnumber);
                    else {
                        return getString(R.string.pager_users);
                    }
                }

                case 5:
                    return getString(R.string.pager_users);
            }
            // Positions beyond 5 have no title.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            int index = this.fragments.indexOf(object);

            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

        @Override
        public Fragment getItem(int position) {

            return this.fragments.get(position);
        }

        @Override
        public int getCount() {

            return this.fragments.size();
        }
    }

    private void findLetturaByMatricolaOrPuntoErogazione(String search) {
        // An active reading matched by serial number takes precedence over a supply-point match.
        Lettura lettura = ReadingsDAO.getActiveLetturaByMatricola(search);
        if (lettura == null) {
            lettura = ReadingsDAO.getLetturaByPuntoErogazione(search);
        }
        if (lettura != null) {
            // The match becomes the only entry in ReadingContext.letture, which ReadingActivity
            // opens; when nothing matches, a short toast is shown instead.
            ReadingContext.letture = new ArrayList<>();
            ReadingContext.letture.add(lettura);
            launchPopUpAndRefreshViewPager(new Intent(ViewPagerActivity.this, ReadingActivity.class));
        } else {
            Toast.makeText(this, "Nessun risultato corrispondente trovato.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only the pages before prevPos. For example, prevPos 2 with five pages removes index 2
     * three times, leaving two pages.
     */
    private void removeFragmentsPagerExceeding(int prevPos) {
        while (prevPos < mPagerAdapter.fragments.size()) {
            mPagerAdapter.fragments.remove(prevPos);
        }
        mPagerAdapter.notifyDataSetChanged();
    }
}
