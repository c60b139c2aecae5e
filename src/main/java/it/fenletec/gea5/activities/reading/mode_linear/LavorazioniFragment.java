/*
 * Shows the groupings returned by ReadingsDAO.getLavorazioni for the current AppContext.Filters,
 * one row each with a description, a total count and three weighted count bars. initListView loads
 * the list once, builds the adapter and sets a tap handler. The tap handler writes the chosen
 * row's progressivo and description into AppContext.Filters and AppContext.OldFilters, may first
 * warn about readings expiring today, then switches the ViewPagerActivity to its second page and
 * calls reloadFragment. reloadFragment queries again on a worker thread and hands the result to
 * the adapter on the UI thread, between blockUI and unblockUI. The row tag built in getView
 * carries the values the tap handler parses.
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class LavorazioniFragment extends FragmentPageViewBase {

	/**
	 * Created in initListView; reloadFragment uses it on the UI thread, so initListView must have
	 * run before any reload.
	 */
	private UserAdapter userAdapter;



	/**
	 * Rows shown by the adapter, replaced on each reloadFragment; the tap handler reads it by
	 * position.
	 */
	private List<ItemListRaggruppamenti> listProgressivi;

	@Override
	public void initListView(View view) {
		ListView lv = (ListView) view.findViewById(R.id.genericListView);

		// Queried here synchronously on the calling thread, unlike reloadFragment, which queries
		// on a worker thread.
		listProgressivi = ReadingsDAO.getLavorazioni(AppContext.Filters);

		// With exactly one grouping, its padre is parsed as an integer and stored as
		// OldFilters.progressivo only when numeric; a padre such as "A1" parses to null and leaves
		// the value untouched.
		if(listProgressivi.size() == 1 && listProgressivi.get(0).padre != null){
		// se abbiamo a disposizione solo una lavorazione ne salviamo il progressivo
		Integer prg = Ints.tryParse(listProgressivi.get(0).padre);
			if (prg != null){		
				// ritorniamo il progressivo dell'elemento alle attivita
				AppContext.OldFilters.progressivo = prg;
			}

		}

		// quando si seleziona un progressivo ci si salva l'ente
		userAdapter = new UserAdapter(getActivity(), listProgressivi);
		lv.setAdapter(userAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adattatore, View view,
					final int pos, long id) {

				// The tag has the form padre,descrizione as built in getView; the -1 limit keeps
				// trailing empty fields, so "12," splits to ["12", ""] and buff[1] still exists,
				// while a description containing a comma is cut at its first comma.
				String[] buff = view.getTag().toString().split(",", -1);
				Log.d("LOG_PAGER_READINGS", "CLICK BUFF "+ view.getTag().toString());
				// salvataggio nelle proprietà dell'app dell'ente selezionato

				Log.d("LOG_PAGER_READINGS", "ENTE CHOSEN = "+ view.getTag().toString());
				ItemListRaggruppamenti raggruppamenti = listProgressivi.get(pos);
				
				// A null padre reaches the tag as the text "null", which, like any non-numeric
				// text, parses to null here and falls back to progressivo 0.
				Integer progressivo = Ints.tryParse(buff[0]);
				AppContext.Filters.progressivo = progressivo != null ? progressivo : 0;
				// Copies the already-defaulted progressivo, so it must follow the assignment
				// above.
				AppContext.OldFilters.enteId =  AppContext.Filters.progressivo;
				AppContext.OldFilters.ente = buff[1];
				
				
				UtilityHelper.LogStep(
						getActivityFrag(),
						"GEA_STEP","APERTURA_LETTURE_NAVIGAZIONE: "+" progr:"+AppContext.Filters.progressivo+" ente: "+ AppContext.OldFilters.ente);
				// Counted for the newly chosen progressivo; when positive, the page switch and
				// reload wait until the user presses OK, otherwise the else branch does the same
				// two steps at once.
				int expiringLettureNumber = ReadingsDAO.getNumberOfLettureExpiringTodayByLavorazione(AppContext.Filters.progressivo);
				if (expiringLettureNumber > 0){
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.std_alert_warning_title)
              .setMessage(String.format(getString(R.string.readings_expiring_today_dialog_message), expiringLettureNumber))
              .setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The cast requires the host activity to be a
									// ViewPagerActivity, otherwise it throws ClassCastException.
									dialog.dismiss();
                  // set the current active tab (second tab is (1 position)
                  ((ViewPagerActivity)getActivity()).setCurrentItem(1, true);
                  reloadFragment();
                }
							})
              .show();
				} else {
          // set the current active tab (second tab is (1 position)
          ((ViewPagerActivity)getActivity()).setCurrentItem(1, true);
          reloadFragment();
        }

			}
		});
	}

  @Override
	public void reloadFragment() {
		// unblockUI is called only inside the runnable posted below, so it runs only when an
		// activity is still attached after the query.
		blockUI();

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

        // Runs off the UI thread and replaces the field itself; the adapter sees the new list only
        // once setEnti runs on the UI thread.
        listProgressivi = ReadingsDAO.getLavorazioni(AppContext.Filters);

        final Activity activity = getActivity();
				if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              userAdapter.setEnti(listProgressivi);
              userAdapter.notifyDataSetChanged();
              // After the refresh the search field loses focus and the soft keyboard is hidden,
              // using the window token of the activity's content view.
              activity.findViewById(R.id.pagerTxtSearchText).clearFocus();
              InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
              unblockUI();
            }
          });
        }

      }
    });
		t.start();
	}

	/**
	 * Holds its own reference to the list; setEnti only swaps that reference, so callers must call
	 * notifyDataSetChanged afterwards, as reloadFragment does.
	 */
	class UserAdapter extends BaseAdapter {
		// istanziamo le variabili globali
		Context context;
		List<ItemListRaggruppamenti> listProgressivi;

		// constructor
		UserAdapter(Context context, List<ItemListRaggruppamenti> listProgressivi) {
			this.context = context;
			this.listProgressivi = listProgressivi;
		}

		public void setEnti(List<ItemListRaggruppamenti> listProgressivi) {
			this.listProgressivi = listProgressivi;
		}

		@Override
		public int getCount() {
			return this.listProgressivi.size();
		}

		@Override
		public Object getItem(int position) {
			return listProgressivi.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item's id field becomes the row id, which ListView passes as the id argument of
			// click callbacks.
			return listProgressivi.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views are reused; every text, weight, the tag and the marker visibility are
			// set below on each call, so nothing from a previous row survives.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_nav_singola_riga, parent, false);				
			}

			ItemListRaggruppamenti ente = listProgressivi.get(position);

			// se letture = 0 allora è nullo
			int letture_totali_via =  ente.letture + ente.impossibili + ente.non_trattate ;

			((TextView) convertView.findViewById(R.id.figlio_count)).setText(letture_totali_via > 0 ? "( "+String.valueOf(letture_totali_via)+" )" :"");
			((TextView) convertView.findViewById(R.id.stat_num_lette)).setText(letture_totali_via > 0 ? String.valueOf(ente.letture) : "");
			((TextView) convertView.findViewById(R.id.stat_num_non_lette)).setText(letture_totali_via > 0 ?  String.valueOf(ente.impossibili) : "");
			((TextView) convertView.findViewById(R.id.stat_num_non_trattate)).setText(letture_totali_via > 0 ?    String.valueOf(ente.non_trattate) : "");
			((TextView) convertView.findViewById(R.id.padre)).setText("");		
			((TextView) convertView.findViewById(R.id.figlio)).setText(String.valueOf(ente.descrizione));

			// Val.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
			// The three percentuale values become layout weights, so the row's LinearLayout shares
			// its extra space among the three counter views in proportion to them; weights 75, 25
			// and 0 give the first three times the share of the second.
			params.weight = ente.percentualeLette;
			convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);
			// Inv.
			params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();  
			params.weight = ente.percentualeNonLette;
			convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);
			// IMP
			params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();  
			params.weight = ente.percentualeNonTrattate;
			convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

			// creo il tag per i diversi oggetti		
			convertView.setTag(ente.padre+","+ente.descrizione);

			// The tag just built is what onItemClick splits; string concatenation turns a null
			// padre into the text "null" there.
			if (ente.padre != null){
				// A non-numeric or null padre hides the marker. The selection marker shows only on the
				// row whose padre equals OldFilters.enteId, which a tap sets to its progressivo.
				Integer padreNum = Ints.tryParse(ente.padre);
				convertView.findViewById(R.id.rowSelected).setVisibility(padreNum == null || padreNum.intValue() != AppContext.OldFilters.enteId ? View.GONE : View.VISIBLE);

			} else {
				convertView.findViewById(R.id.rowSelected).setVisibility(View.GONE);
			}

			return convertView;
		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the filter screen's request code triggers a reload, whatever the resultCode.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER:
			reloadFragment();
			break;
		default:
			break;
		}
	}

}
