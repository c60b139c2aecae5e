/*
 * Lists the readings that getDefalchi returns for the parent serial passed in the intent, and
 * opens ReadingActivity in navigation mode for the tapped one. It sets the shared
 * ReadingContext.readingModeType to defalchi navigation for its own lifetime and restores the
 * earlier value in onDestroy. The list is reloaded from the database on every resume. A local
 * "reading updated" broadcast replaces just the changed row with a fresh copy from the database.
 */
package it.fenletec.gea5.activities.reading.defalchi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

public class DefalchiActivity extends BaseActivity {
    /**
     * The intent extra key for the parent serial that getDefalchi filters on.
     */
    public static final String MATRICOLA_PADRE_PARAM = "matricola_padre";

    private List<Lettura> letture;
    private LettureListAdapter userAdapter;
    private ListView mListView;
    private String matricola;
    private int previousNavigationType;

    /**
     * Stays registered from onResume until onDestroy, so updates sent while another screen is on
     * top still refresh this list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(action)) {
                return;
            }

            // Without an "id" extra the default 0 matches only a reading whose id is 0.
            int id = intent.getIntExtra("id", 0);
            for (int i = 0; i < letture.size(); i++) {
                if (letture.get(i).lettura_id == id) {
                    // Only the first row with this id is replaced, and the adapter is given a copy
                    // of the list rather than the list itself.
                    letture.set(i, ReadingsDAO.getLetturaById(id));
                    userAdapter.setLetture(new ArrayList<>(letture));

                    return;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nav_list);

        // Saved before being overwritten so onDestroy can put the earlier mode back.
        previousNavigationType = ReadingContext.readingModeType;
        // modalità di navigazione defalchi
        ReadingContext.readingModeType = AppConsts.NavigationType.NAVIGATION_DEFALCHI;

        matricola = getIntent().getStringExtra(MATRICOLA_PADRE_PARAM);

        userAdapter = new LettureListAdapter(this, new ArrayList<Lettura>());

        mListView = (ListView) findViewById(R.id.genericListView);
        mListView.setAdapter(userAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adattatore, View view, int pos, long id) {
                // The reading screen gets the full list, the tapped id and its position, so it can
                // move through the same rows.
                ReadingContext.letture = letture;
                AppContext.Filters.lettura_id = letture.get(pos).lettura_id;

                Intent i = new Intent(DefalchiActivity.this, ReadingActivity.class);
                i.putExtra("POSITION_LIST", pos);
                i.putExtra("MODE_NAVIGATION", true);
                UtilityHelper.LogStep(DefalchiActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DEFALCHI " + AppContext.Filters.lettura_id);
                DefalchiActivity.this.startActivity(i);
            }
        });

        LogHelper.logActivityNavigation(DefalchiActivity.class);
    }

    public void onResume() {
        super.onResume();

        // Unregistering first keeps a single registration when onResume runs more than once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        // The new thread only posts the work back to the UI thread, so the query and the adapter
        // update both run there.
        Thread t = new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        letture = ReadingsDAO.getDefalchi(matricola);
                        // Here the adapter holds the same list instance that the receiver edits by
                        // position.
                        userAdapter.setLetture(letture);
                        userAdapter.notifyDataSetChanged();
                        // Scrolls back to the position kept in the shared ReadingContext.
                        mListView.setSelection(ReadingContext.currentPosition);
                    }
                });
            }
        });
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        ReadingContext.readingModeType = previousNavigationType;
    }
}
