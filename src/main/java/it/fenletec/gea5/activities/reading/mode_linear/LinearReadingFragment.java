/*
 * Shows the readings list for linear navigation, paging rows in as the user scrolls through a
 * ReadingLoader and opening ReadingActivity on a tap. reloadFragment resets the loader and runs
 * AsyncReadingTask. The task picks the page offset containing ReadingContext.currentPosition and
 * loads rows either from the DAO or, for a fragment opened from the map, from
 * ReadingContext.listReadings. It then scrolls to the saved position and sets that position to -1.
 * ReadingContext.currentPosition and AppContext.Filters are shared state read and written here, by
 * the loader and by the reading screen. A long press toggles a reading's out-of-plan flag and
 * saves it immediately.
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.BaseLettureFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.DirectionScrollListener;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Receives loadingCompleted callbacks from readingLoader, which it constructs with itself as
 * listener.
 */
public class LinearReadingFragment extends BaseLettureFragment implements ReadingLoader.OnLoadingCompletedListener {

  private ListView listView;

  private ReadingLoader readingLoader;

  /**
   * Set only through newInstance(boolean); when true, scroll paging is off and reloads reuse
   * ReadingContext.listReadings instead of querying.
   */
  private boolean fromMap;

  /**
   * Yes sets flag_fuori_giro to 1 and saves; the other answer clears it and saves only when it is
   * above 0, so an unflagged reading is not rewritten. Either way the adapter is refreshed after a
   * save.
   */
  private AdapterView.OnItemLongClickListener mLongClickListener =
      new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

          UtilityHelper.createAlertDialogOk(getActivityFrag(), R.string.alert_out_of_plan_title, R.string.alert_out_of_plan_text, true, false)
              .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // position is captured when the dialog opens and looked up in letture only when
                  // the button is pressed.
                  Lettura mReading = letture.get(position);
                  if (mReading != null) {
                    mReading.flag_fuori_giro = 1;
                    mReading.save();
                    userAdapter.notifyDataSetChanged();
                  }
                }
              })
              .setNegativeButton(R.string.alert_out_of_plan_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Lettura mReading = letture.get(position);
                  if (mReading != null && mReading.flag_fuori_giro > 0) {
                    mReading.flag_fuori_giro = 0;
                    mReading.save();
                    userAdapter.notifyDataSetChanged();
                  }
                }
              })
              .show();

          // Returning true consumes the press, so no click event follows it.
          return true;
        }
      };

  /**
   * fromMap keeps its default false here.
   */
  public static LinearReadingFragment newInstance() {
    LinearReadingFragment fragment = new LinearReadingFragment();
    return fragment;
  }

  public static LinearReadingFragment newInstance(boolean FromMap) {
    LinearReadingFragment fragment = new LinearReadingFragment();
    fragment.fromMap = FromMap;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created with this fragment as completion listener, so it exists before initListView wires
    // scrolling to it.
    readingLoader = new ReadingLoader(getActivity(), this, AppConsts.NavigationType.NAVIGATION_LINEAR);
  }


  @Override
  public void initListView(View view) {
    listView = (ListView) view.findViewById(R.id.genericListView);
    // Emptied first: setting the listener calls onScroll at once, and a page load from the previous
    // visit's readings would hand back rows before the list has any.
    letture.clear();
    listView.setOnScrollListener(new DirectionScrollListener(getContext()) {
      @Override
      public void onLoadMore(ReadingLoader.Direction direction) {
        // For lists opened from the map the loader is never asked for pages, so letture only
        // changes through reloads.
        if (!fromMap)
          readingLoader.load(direction, letture);
      }
    });

    // The adapter starts on the same letture list the loader fills; after a reload replaces the
    // list, setLetture points the adapter at the new one.
    userAdapter = new LettureListAdapter(getActivity(), letture);


    listView.setAdapter(userAdapter);

    // The clicked item is opened only if it is still in letture; any exception is logged and
    // swallowed, leaving the list as it was.
    listView.setOnItemClickListener((adattatore, viewLettura, pos, id) -> {
      try {
        if (letture != null && letture.size() > 0) {
          Lettura lettura = (Lettura) listView.getItemAtPosition(pos);

          if (letture.contains(lettura)) {

            // gestione richiesta stato defalchi
            if (!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre)) {
              // A reading with a parent meter number first asks the defalchi question and
              // continues only on a non-null false answer; a reading without one goes straight to
              // the appalto check, whose callback calls openLetture.
              ReadingHelper.askForDefalchi(getActivity(), lettura, defalchi -> {
                if (defalchi != null && !defalchi) {
                  AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(),
                      v -> openLetture(lettura, pos));
                }
              });
            } else {
              AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(),
                  v -> openLetture(lettura, pos));
            }

          }
        }
      } catch (Exception e) {
        Log.e("LOG_PAGER_READINGS", "Error opening reading at position " + pos, e);
      }
    });
    listView.setOnItemLongClickListener(mLongClickListener);

  }


  @Override
  public void loadingCompleted(ReadingLoader.Direction direction, int newLettureNumber) {
    // Zero new rows skip the refresh. For TOP loads the new rows sit above the old ones, so the
    // saved first visible index is shifted by their count to keep the same row in place; e.g.
    // index 2, top -30 and 20 new rows give setSelectionFromTop(22, -30).
    if (newLettureNumber > 0) {
      int index = listView.getFirstVisiblePosition();
      // getChildAt(0) needs at least one visible row at this point.
      int top = listView.getChildAt(0).getTop();

      userAdapter.setLetture(letture);
      userAdapter.notifyDataSetChanged();

      if (direction == ReadingLoader.Direction.TOP) {
        listView.setSelectionFromTop(index + newLettureNumber, top);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case AppConsts.ActivityRequestTypes.REQ_VIEWPAGER_READING_FILTER:
        // An OK from the filter screen empties the list and sets the saved position to 0 without
        // starting a reload here; other results change nothing, and this request code skips super.
        if (resultCode == Activity.RESULT_OK) {
          ReadingContext.currentPosition = 0;
          letture.clear();
          userAdapter.clear();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }


  @Override
  public void reloadFragment() {
    // onPostExecute leaves currentPosition at -1, so later calls do nothing until something sets a
    // position again; the fragment must also be attached.
    if (isAdded() && ReadingContext.currentPosition >= 0) {
      readingLoader.reset();
      Log.d("LOG_RELOAD_LIST_READING", "reloadFragment LINEAR READING " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + (letture != null ? letture.size() : " nullo"));
      // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
      // serial executor.
      new AsyncReadingTask(fromMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * singola lettura
   *
   * @param lettura
   * @param pos
   */
  private void openLetture(Lettura lettura, int pos) {

    // The reading screen gets this same list, and the POSITION_LIST extra indexes into it.
    ReadingContext.letture = letture;
    Log.d("LOG_PAGER_READINGS", "OPENED the reading id " + lettura.lettura_id + " position " + pos);
    AppContext.Filters.lettura_id = lettura.lettura_id;
    Intent i = new Intent(getContext(), ReadingActivity.class);
    i.putExtra("POSITION_LIST", pos);
    i.putExtra("MODE_NAVIGATION", true);

    UtilityHelper.LogStep(
        getActivityFrag(),
        "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: LINEAERE " + AppContext.Filters.lettura_id);
    ((ViewPagerActivity) getActivity()).launchPopUpAndRefreshViewPager(i);
  }

  /**
   * Must be started from the UI thread: onPreExecute blocks the UI, doInBackground loads on a
   * background thread and onPostExecute unblocks it.
   */
  public class AsyncReadingTask extends AsyncTask<Void, Integer, List<Lettura>> {
    public boolean fromMap;

    public AsyncReadingTask(boolean fromMap) {
      this.fromMap = fromMap;
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      blockUI();
      Log.d("LOG_RELOAD_LIST_READING", "reloadFragment AsyncReadingTask start");
    }

    @Override
    protected List<Lettura> doInBackground(Void... params) {

      // limitOffset rises in whole pages until the page holds currentPosition. With a page size of
      // 50 and position 120, the offset moves to 50 and then 100, and stops there because 150
      // exceeds 120.
      AppContext.Filters.limitCount = AppConsts.ROWS_PER_PAGE;
      AppContext.Filters.limitOffset = 0;
      while (AppContext.Filters.limitOffset + AppConsts.ROWS_PER_PAGE <= ReadingContext.currentPosition) {
        AppContext.Filters.limitOffset += AppConsts.ROWS_PER_PAGE;
      }
      // From the map, the list already built is reused without a query; otherwise
      // getLinearListReading runs after the limits above are set.
      if (fromMap)
        letture = ReadingContext.listReadings;
      else
        letture = ReadingsDAO.getLinearListReading();
      Log.d("LOG_RELOAD_LIST_READING", "RELOAD FRAGMENT LINEAR READING " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + letture.size());
      // Stored back so later map-mode reloads find this list.
      if (letture != null)
        ReadingContext.listReadings = letture;

      return letture;
    }

    @Override
    protected void onPostExecute(List<Lettura> list) {
      super.onPostExecute(list);
      Log.d("LOG_RELOAD_LIST_READING", "reloadFragment onPostExecute list size " + list.size());
      userAdapter.setLetture(list);
      userAdapter.notifyDataSetChanged();
      Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + list.size());
      // The saved position is mapped into the loaded page: for DAO lists with a non-zero offset it
      // becomes position modulo offset, e.g. 120 % 100 = 20; map lists and first-page lists use
      // the position unchanged, and position 0 leaves the scroll as it is.
      if (ReadingContext.currentPosition > 0)
        listView.setSelection(!fromMap && AppContext.Filters.limitOffset > 0 ? ReadingContext.currentPosition % AppContext.Filters.limitOffset : ReadingContext.currentPosition);
      // Set to -1 so reloadFragment ignores further calls until a new position is set.
      ReadingContext.currentPosition = -1;
      // hide editext and hide keyboard when reload


      if (getActivity() != null && getActivity() instanceof ViewPagerActivity) {
        // Focus is cleared from the search field and the keyboard hidden only when the host is a
        // ViewPagerActivity.
        getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
      }
      unblockUI();


    }


  }
}
