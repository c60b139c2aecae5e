/*
 * Robolectric tests for the query screen, which runs typed SQL and shows the result as headers and
 * rows. The run helper types a query and presses the floating button. The tests check that a
 * matching select fills the headers and list, and that bad queries bring up a toast and leave the
 * data as it was.
 */
package it.fenletec.gea5.activities.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;

@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {
    /**
     * Rebuilt before each test on a freshly seeded store.
     */
    private QueryActivity screen;

    @Before
    public void setUp() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        screen = Robolectric.buildActivity(QueryActivity.class).setup().get();
    }

    private void run(String query) {
        EditText text = screen.findViewById(R.id.query_text);
        // the reader types in the field, which keeps the focus
        shadowOf(screen).setCurrentFocus(text);
        text.setText(query);
        // The floating button runs whatever the field holds.
        screen.onFabClicked(null);
    }

    @Test
    public void selectShowsColumnsAndRows() {
        // a literal is matched as typed
        run("SELECT letturista_id AS _id, letturista_nome FROM letturisti WHERE letturista_nome = 'Mario Rossi'");

        LinearLayout headers = screen.findViewById(R.id.query_headers_container);
        // Child 0 of the header row is the _id column, so the first named column is at index 1;
        // each row's cells follow the same layout.
        assertEquals("letturista_nome", ((TextView) headers.getChildAt(1)).getText().toString());
        ListView rows = screen.findViewById(R.id.query_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Mario Rossi", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
        // The hint is hidden once results are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.query_hint).getVisibility());
    }

    @Test
    public void wrongQueriesAreRefusedAndNothingIsWritten() {
        run("selct * from letturisti");
        // A misspelled keyword gives a toast starting "Errore".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore"));

        run("select letturista_nome from letturisti");
        // A select without an _id column is refused with a message naming _id.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("_id"));

        run("delete from letturisti");
        // A delete leaves the seeded reader row in place.
        assertEquals("Mario Rossi", CommonsDAO.getLetturista().letturista_nome);
    }
}
