/*
 * Hosts a single CustomReadingCensimentoPositionFragment for the reading index passed in the
 * launching intent, and offers save and cancel buttons. The fragment is added under the tag "CS",
 * and the save handler finds it again by that same tag, asks it to save, then closes the activity,
 * while cancel only closes.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;

public class ReadingPlaceCodeActivity extends BaseActivity
{
    public static final String ARG_LETTURA_IDX = "p_lettura_idx";

    private int letturaIdx;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_edit_code);

        // With no extras in the intent no fragment is added, so save finds nothing by tag and just
        // finishes.
        if (getIntent().getExtras() != null) {
            letturaIdx = getIntent().getIntExtra(ARG_LETTURA_IDX, 0);

            // On recreation the fragment manager restores the earlier fragment itself; adding it
            // again would stack a duplicate in the container.
            if (savedInstanceState == null) {
                CustomReadingCensimentoPositionFragment censFrag = CustomReadingCensimentoPositionFragment.newInstance(letturaIdx);
                getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.readingEditMainContainer, censFrag, "CS")
                .commit();
            }
        }

        LogHelper.logActivityNavigation(ReadingPlaceCodeActivity.class);
    }

    public void readingEditBtnSaveClick(View v)
    {
        try {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("CS");
            if (frag != null) {
                CustomReadingCensimentoPositionFragment censFrag = (CustomReadingCensimentoPositionFragment) frag;
                censFrag.saveCurrentFragment();
            }
            // Reached only if saving did not throw; on an exception the screen stays open and the
            // error is shown as an alert.
            finish();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void readingEditBtnCancelClick(View v)
    {
        finish();
    }
}
