/*
 * Runs SQL typed by the user against the app's gea5.db, opened read-only. Results appear as a row
 * of column-name headers above a list filled by QueryAdapter. onCreate opens the database once.
 * onFabClicked runs each query, rebuilds the headers, swaps the adapter and keeps the newest
 * cursor in currentCursor, closing the one it replaces. onDestroy closes the cursor and then the
 * database. Errors are reported with a short toast.
 */
package it.fenletec.gea5.activities.query;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.adapter.QueryAdapter;
import it.fenletec.gea5.common.LogHelper;

public class QueryActivity extends BaseActivity {
    private EditText queryText;
    private LinearLayout headersContainer;
    private ListView listView;
    private TextView hint;

    private SQLiteDatabase database;
    /**
     * The cursor behind the list adapter currently shown; it stays open while displayed and is
     * closed when replaced or when the activity is destroyed.
     */
    private Cursor currentCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);

        queryText = (EditText) findViewById(R.id.query_text);
        headersContainer = (LinearLayout) findViewById(R.id.query_headers_container);
        listView = (ListView) findViewById(R.id.query_list_view);
        hint = (TextView) findViewById(R.id.query_hint);

        // One read-only connection serves every query for the activity's lifetime.
        database = SQLiteDatabase.openDatabase(getDatabasePath("gea5.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);

        LogHelper.logActivityNavigation(QueryActivity.class);
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed before the database it reads from.
        if (currentCursor != null)
            currentCursor.close();
        if (database != null)
            database.close();
        super.onDestroy();
    }

    public void onFabClicked(View v) {
        String query = queryText.getText().toString();

        // Empty input returns before the keyboard is hidden or the hint and results are touched.
        if (query.isEmpty())
            return;

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);

        hint.setVisibility(View.GONE);

        Cursor cursor = null;
        try {
            // The whole text is run as a single statement with no bound arguments.
            cursor = database.rawQuery(query, null);

            // Old headers are removed only after rawQuery returns, so one column header is added
            // per column of the new result.
            headersContainer.removeAllViews();

            // At density 2.0, 8 dp gives 16 px of
            // padding and 200 dp gives a 400 px column width.
            int marginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int widthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

            // Each header gets the same width and padding values that are passed to QueryAdapter
            // below.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);

                textView.setLayoutParams(layoutParams);
                textView.setPadding(marginInPx, marginInPx, marginInPx, marginInPx);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setText(cursor.getColumnName(i));

                headersContainer.addView(textView);
            }

            // The new adapter is installed before the old cursor is closed, so the list never
            // points at a closed cursor.
            listView.setAdapter(new QueryAdapter(this, cursor, marginInPx, widthInPx));
            if (currentCursor != null)
                currentCursor.close();
            currentCursor = cursor;
        } catch (SQLiteException sqlLiteException) {
            // On failure the new cursor is closed here. On success it is not, because
            // currentCursor takes it over.
            if (cursor != null)
                cursor.close();
            sqlLiteException.printStackTrace();
            Toast.makeText(this, "Errore durante l’esecuzione della query. Verificane la correttezza.", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException idException) {
            if (cursor != null)
                cursor.close();
            idException.printStackTrace();
            Toast.makeText(this, "Ricordati che sono supportate soltanto query di tipo SELECT che devono includere una colonna di nome _id.", Toast.LENGTH_SHORT).show();
        }
    }
}
