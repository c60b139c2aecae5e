/*
 * Robolectric tests for the navigation filters screen opened from the reading hub. Each test opens
 * the hub, drills to a list, and opens the filters through the hub's filter button. It then
 * changes filters and hands the filters screen's result back to the hub, checking which reading
 * ids remain and the filter button's colour. The request intent is kept in a field so the hub gets
 * the result for the request it made. The second argument of Hub.list matches the number of
 * readings shown afterwards, as the six ids read at the end of the last test confirm.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.ActivityNavFilters;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityNavFiltersTest {
    /**
     * The intent that started the current filters screen, reused when its result is returned to
     * the hub.
     */
    private Intent request;

    @After
    public void tearDown() {
        // Closes the hub after every test, so the next test starts from a fresh one.
        Hub.close();
    }

    /** The filter button of the hub opens the filters screen. */
    private ActivityNavFilters openFilters() {
        Hub.hub.findViewById(R.id.buttonFilter).performClick();
        request = Hub.started();
        return Robolectric.buildActivity(ActivityNavFilters.class, request).setup().get();
    }

    /** The filters screen has closed: the hub gets its result. */
    private void closed(ActivityNavFilters filters) {
        // The filters screen must already be finishing; its result code and intent are then fed to
        // the hub as the answer to request.
        assertTrue(filters.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(filters);
        Hub.result(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Collects the lettura_id of each row in list order, so the tests can compare both membership
     * and ordering.
     */
    private static int[] ids(ListView list) {
        int[] ids = new int[list.getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Lettura) list.getItemAtPosition(i)).lettura_id;
        }
        return ids;
    }

    private static int filterButton() {
        // The button's background is read as a ColorDrawable; red means filters are active,
        // transparent means none are.
        return ((ColorDrawable) Hub.hub.findViewById(R.id.buttonFilter).getBackground()).getColor();
    }

    /** A supply type applied on return narrows the list and turns the button red, until all are removed. */
    @Test
    public void supplyFilterNarrowsTheListUntilRemoved() throws Exception {
        Hub.open();
        Hub.drill(2);
        Hub.list(2, 7);
        ActivityNavFilters filters = openFilters();
        filters.findViewById(R.id.filtersForG).performClick();
        filters.filtersBtnReturn(null);
        closed(filters);
        // Keeping only supply type G leaves one reading, 1004.
        assertEquals(1004, ids(Hub.list(2, 1))[0]);
        assertEquals(ContextCompat.getColor(Hub.hub, android.R.color.holo_red_light), filterButton());

        filters = openFilters();
        // Reopening restores the chosen type, and remove drops all filters, bringing back all
        // seven readings and a transparent button.
        assertTrue(((ToggleButton) filters.findViewById(R.id.filtersForG)).isChecked());
        filters.findViewById(R.id.filtersRemove).performClick();
        closed(filters);
        Hub.list(2, 7);
        assertEquals(ContextCompat.getColor(Hub.hub, android.R.color.transparent), filterButton());
    }

    /** The radio toggles act at once and exclude each other. */
    @Test
    public void radioTogglesExcludeEachOther() throws Exception {
        Hub.open();
        Hub.drill(0);
        Hub.list(2, 6);
        ActivityNavFilters filters = openFilters();
        ToggleButton radio = filters.findViewById(R.id.filtersRadio);
        radio.performClick();
        filters.filtersBtnReturn(null);
        closed(filters);
        // The radio filter alone leaves only reading 1003.
        assertEquals(1003, ids(Hub.list(2, 1))[0]);

        filters = openFilters();
        radio = filters.findViewById(R.id.filtersRadio);
        assertTrue(radio.isChecked());
        filters.findViewById(R.id.filtersNoRadio).performClick();
        // Tapping the no-radio toggle unchecks radio at once, without returning first.
        assertFalse(radio.isChecked());
        filters.filtersBtnReturn(null);
        closed(filters);
        // With no-radio applied, five of the six readings remain and 1005 is third.
        assertEquals(1005, ids(Hub.list(2, 5))[2]);
    }

    /** The expiry list groups the times under their dates; choosing one keeps its readings. */
    @Test
    public void expiryDateAndTimeNarrowTheList() throws Exception {
        // Readings 1001 and 1002 share date 2024-06-30 with band 08-12, 1003 has the same date
        // with 14-18, and 1005 has 2024-07-15 and no band set here, giving two date groups.
        Hub.open("UPDATE letture SET data_fine='2024-06-30', fascia_oraria='08-12' WHERE lettura_id IN (1001, 1002)",
                "UPDATE letture SET data_fine='2024-06-30', fascia_oraria='14-18' WHERE lettura_id=1003",
                "UPDATE letture SET data_fine='2024-07-15' WHERE lettura_id=1005");
        Hub.drill(0);
        Hub.list(2, 6);
        ActivityNavFilters filters = openFilters();
        filters.findViewById(R.id.filtersDatetime).performClick();
        ExpandableListView dates = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(2, dates.getExpandableListAdapter().getGroupCount());
        // The first child of group 1 is the all-day label.
        assertEquals(filters.getString(R.string.filter_all_day), dates.getExpandableListAdapter().getChild(1, 0));
        dates.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header, 1 its first band and 2 its second.
        // The button text "2024-06-30 14-18" shows that position 2 picked that date's 14-18 band.
        dates.performItemClick(null, 2, 0);
        assertEquals("2024-06-30 14-18", ((Button) filters.findViewById(R.id.filtersDatetime)).getText().toString());
        filters.filtersBtnReturn(null);
        closed(filters);
        // That date and band keep only reading 1003.
        assertEquals(1003, ids(Hub.list(2, 1))[0]);
    }

    /** The accessibility filter's codes carry the accessibility names. */
    @Test
    public void accessibilityCodesHaveTheirNames() throws Exception {
        Hub.open("UPDATE letture SET acc='A'");
        // Code "A" from the readings is listed with the dictionary name for accessibility A.
        assertEquals(Hub.hub.getString(R.string.dict_accessibilita_A), FiltersDAO.getAccessibilita().get(0).getDescription());
    }

    /** Sorting by address reorders the list; cancelling the sort screen later keeps that order. */
    @Test
    public void sortByAddressReordersTheListAndCancelKeepsIt() throws Exception {
        Hub.open();
        Hub.drill(0);
        Hub.list(2, 6);
        ActivityNavFilters filters = openFilters();
        filters.findViewById(R.id.filtersOrdinamento).performClick();
        Intent sortRequest = Shadows.shadowOf(filters).getNextStartedActivity();
        ReadingSortActivity sort = Robolectric.buildActivity(ReadingSortActivity.class, sortRequest).setup().get();
        sort.readingSortBtnSortIndirizzoClick(null);
        // The sort screen's result is handed back to the filters screen by hand, as Robolectric
        // does not return it on its own.
        Shadows.shadowOf(filters).receiveResult(sortRequest, Shadows.shadowOf(sort).getResultCode(), Shadows.shadowOf(sort).getResultIntent());

        filters.findViewById(R.id.filtersOrdinamento).performClick();
        sortRequest = Shadows.shadowOf(filters).getNextStartedActivity();
        sort = Robolectric.buildActivity(ReadingSortActivity.class, sortRequest).setup().get();
        // Reopening the sort screen shows address sorting as already selected.
        assertTrue(sort.findViewById(R.id.sort_address).isSelected());
        sort.readingSortBtnCancelClick(null);
        // Cancel returns RESULT_CANCELED with no intent, and the address order chosen earlier
        // still applies.
        Shadows.shadowOf(filters).receiveResult(sortRequest, Activity.RESULT_CANCELED, null);
        filters.filtersBtnReturn(null);
        closed(filters);
        // The address sort puts 1005, 1006 and 1007 ahead of 1001 to 1003.
        assertEquals("[1005, 1006, 1007, 1001, 1002, 1003]", Arrays.toString(ids(Hub.list(2, 6))));
    }
}
