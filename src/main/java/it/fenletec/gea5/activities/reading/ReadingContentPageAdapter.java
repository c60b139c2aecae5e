/*
 * Feeds a ViewPager one ReadingContentFragment per entry of ReadingContext.letture and keeps
 * ReadingContext in step with the page on screen. When a page becomes primary, setPrimaryItem
 * saves the page being left and records the new index, reading and fragment in ReadingContext. It
 * loads the new page only once per position change.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.fenletec.gea5.common.reading.ReadingContext;

public class ReadingContentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * -1 matches no page, so the first primary page is always loaded.
     */
    private int lastPosition = -1;

    public ReadingContentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return (ReadingContext.letture != null)? ReadingContext.letture.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is built from its index alone; the adapter keeps no fragment references of its
        // own.
        Fragment detailFragment = ReadingContentFragment.newInstance(position);
        Log.d("LOG_XML", "PAGER GET ITEM " + position);
        return detailFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);

        Log.d("LOG_XML", " updateLockScreen SET PRIMARY ITEM " + position + " readingPosition " + ReadingContext.currentPosition);

        if (ReadingContext.letture != null && position < ReadingContext.letture.size()) {
            // The page being left is saved here, before another becomes current: the pager calls
            // this before ReadingActivity.onPageSelected.
            if (ReadingContext.currentContentFragment != null && ReadingContext.currentContentFragment != object)
                ReadingContext.currentContentFragment.saveLettura();
            ReadingContext.currentLetturaIdx = position;
            ReadingContext.setCurrentLettura(ReadingContext.letture.get(position));
            ReadingContext.currentContentFragment = (ReadingContentFragment)object;
            Log.d("LOG_XML", " updateLockScreen PRIMARY ITEM CURRENT LETTURA ID " + ReadingContext.getCurrentLettura().lettura_id);
            // setPrimaryItem is called repeatedly for the same page, so loadFragment runs only
            // when the position actually changes.
            if(lastPosition != position) {
                lastPosition = position;
                ReadingContext.currentContentFragment.loadFragment();
            }

        }
        else
        {
            // For an out-of-range position or a missing list, the current reading and fragment are
            // cleared so nothing refers to a stale page.
            ReadingContext.currentLetturaIdx = -1;
            ReadingContext.setCurrentLettura(null);
            ReadingContext.currentContentFragment = null;
        }
        if(ReadingContext.currentContentFragment != null)
            ReadingContext.currentContentFragment.setSelected();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // Drops the per-page fragment states the base class keeps under "states", so after a
            // restore pages are built afresh by getItem instead of from saved state.
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }
}
