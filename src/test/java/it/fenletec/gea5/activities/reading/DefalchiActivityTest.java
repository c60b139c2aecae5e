/*
 * A Robolectric test for meters that have a parent meter (defalchi) in the reading list. With the
 * contract flag on, child readings show a marker, and tapping one asks whether to open it alone or
 * with its family. The family screen lists the children of the parent serial, filled
 * asynchronously, and opens the chosen reading.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;

@RunWith(RobolectricTestRunner.class)
public class DefalchiActivityTest {

    @After
    public void tearDown() {
        Hub.close();
    }

    /**
     * Presses a button of the latest dialog and lets the hub finish the work it triggers.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Hub.idle();
    }

    /** A child meter asks whether to show its family: no opens it alone, yes lists the family. */
    @Test
    public void childMeterOpensAloneOrWithItsFamily() throws Exception {
        // Enables defalchi for the contract and gives readings 1002 and 1003 the same parent
        // meter.
        Hub.open("UPDATE appalto SET flag_defalchi=1",
                "UPDATE letture SET matricola_contatore_padre='16MA045123' WHERE lettura_id IN (1002, 1003)");
        Hub.drill(0);
        ListView list = Hub.list(2, 6);
        // Only the child at row 1 shows the marker; row 0 does not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.letturaDefalchi).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.letturaDefalchi).getVisibility());
        Hub.tap(list, 1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering no opens reading 1002 by itself.
        assertEquals(1002, Hub.opened().lettura_id);

        Hub.tap(list, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent family = Hub.started();
        // Answering yes starts the family screen with the parent serial.
        assertEquals("16MA045123", family.getStringExtra(DefalchiActivity.MATRICOLA_PADRE_PARAM));
        DefalchiActivity defalchi = Robolectric.buildActivity(DefalchiActivity.class, family).setup().get();
        ListView children = defalchi.findViewById(R.id.genericListView);
        // The children load asynchronously, so the test waits until both 1002 and 1003 are listed.
        Hub.waitFor(() -> children.getCount() == 2);
        Hub.tap(children, 1);
        assertEquals(1003, Hub.opened(defalchi).lettura_id);
    }
}
