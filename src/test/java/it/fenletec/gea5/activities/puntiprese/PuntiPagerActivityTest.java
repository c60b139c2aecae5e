/*
 * Exercises the two-page census list, with prese on page 0 and erogazioni on page 1. setUp seeds
 * one water census with presa 100001 (time 1000, one erogazione 200001) and presa 100002 (time
 * 2000, none), then opens the screen. The tests check that the filters dialog reorders the prese,
 * and that the edit button and the fab start the edit and create screens with the right presa
 * code. They also check that search narrows both pages and that a recreated screen still has its
 * two pages and its filtering.
 */
package it.fenletec.gea5.activities.puntiprese;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.Activated;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.Synced;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;

@RunWith(RobolectricTestRunner.class)
public class PuntiPagerActivityTest {
    private ConfigurazioneCensimentoPrese census;
    private PuntiPagerActivity screen;

    @Before
    public void setUp() throws Exception {
        Activated.seed("http://127.0.0.1:9/");
        census = Census.water();
        // Only presa 100001 gets an erogazione, so selecting it later shows exactly one row on
        // page 1.
        Census.erogazione(census, Census.presa(census, "100001", 1000), "200001");
        Census.presa(census, "100002", 2000);
        screen = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
    }

    /**
     * Fragments are taken by index, and the page is measured and laid out at 480x800 because
     * RecyclerView creates view holders only during layout; without this step,
     * findViewHolderForAdapterPosition returns null.
     */
    private RecyclerView page(int index) {
        RecyclerView list = (RecyclerView) screen.getSupportFragmentManager().getFragments().get(index).getView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Calls page() each time, so the row reflects the adapter after any sort or search done before
     * the call.
     */
    private String code(int page, int row) {
        return ((TextView) page(page).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.codicePresaText)).getText().toString();
    }

    @Test
    public void listsSortsAndOpensPrese() {
        assertEquals(2, page(0).getAdapter().getItemCount());
        // With the default order, presa 100001 is in row 0.
        assertEquals("100001", code(0, 0));
        screen.onFiltersButtonClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picking the second entry of the filters dialog reorders the list so that presa 100002 is
        // in row 0.
        Synced.idle();
        assertEquals("100002", code(0, 0));

        // edit the presa, then select it: its erogazioni, and a new one for it
        page(0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editButton).performClick();
        // After that sort, row 0 is 100002, so the edit intent carries 100002 and the census row
        // id as configurazione.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(PuntoPresaActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("100002", edit.getStringExtra("punto_presa_id"));
        assertEquals(census.getId().longValue(), edit.getLongExtra("configurazione", 0));
        // Row 1 is now 100001, and clicking it moves the pager to page 1, which shows that presa's
        // one erogazione.
        page(0).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager_id)).getCurrentItem());
        assertEquals(1, page(1).getAdapter().getItemCount());
        screen.findViewById(R.id.fab).performClick();
        // The fab then opens the create screen for the presa selected on page 0, which is 100001.
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(PuntoErogazioneActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("100001", create.getStringExtra("punto_presa_id"));
    }

    @Test
    public void searchFiltersBothPagesAndMayFindNothing() {
        ((EditText) screen.findViewById(R.id.searchText)).setText("0001");
        // "0001" matches presa 100001 and erogazione 200001 but not 100002, so each page keeps one
        // row; "999" below matches nothing and empties both pages.
        assertEquals(1, page(0).getAdapter().getItemCount());
        assertEquals(1, page(1).getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.searchText)).setText("999");
        assertEquals(0, page(0).getAdapter().getItemCount());
        assertEquals(0, page(1).getAdapter().getItemCount());
    }

    @Test
    public void screenStaysOpenWhenItTurns() {
        // The test builds its own controller because recreate() needs one; turned.get() then
        // returns the new activity instance.
        ActivityController<PuntiPagerActivity> turned = Robolectric.buildActivity(PuntiPagerActivity.class).setup();
        turned.recreate();
        Synced.idle();
        screen = turned.get();
        // After recreation there are still exactly two fragments, and the search box still filters
        // page 0.
        assertEquals(2, screen.getSupportFragmentManager().getFragments().size());
        assertEquals(2, page(0).getAdapter().getItemCount());
        ((EditText) screen.findViewById(R.id.searchText)).setText("0001");
        assertEquals(1, page(0).getAdapter().getItemCount());
    }
}
