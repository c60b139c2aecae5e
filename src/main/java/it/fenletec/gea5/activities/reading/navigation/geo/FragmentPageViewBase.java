/*
 * Base class for pager list fragments. onCreateView inflates activity_nav_list, keeps the root in
 * mView and gives it to the subclass's initListView, and subclasses also supply reloadFragment.
 * blockUI and unblockUI show and hide the loading indicator through UIHelper.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.common.UIHelper;

public abstract class FragmentPageViewBase extends BaseFragment {

    /**
     * Root view that subclasses read; Fragment3Letture fills it from its own layout.
     */
    View mView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase onCreateView");
        mView = inflater.inflate(R.layout.activity_nav_list, container, false);
        initListView(mView);
        return mView;
    }


    @Override
    public void onResume() {
        Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase ON RESUME VIEW: " + this.getTag());
        super.onResume();
    }

    public abstract void reloadFragment();

    public abstract void initListView(View view);

    public void blockUI() {
        UIHelper.showLoading(getActivityFrag(), "", "Caricamento...");
    }

    public void unblockUI() {
        UIHelper.hideLoading();
    }
}
