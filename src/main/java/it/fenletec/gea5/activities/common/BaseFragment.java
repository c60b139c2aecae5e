/*
 * Shared fragment base that keeps the activity it is attached to and sends exceptions to
 * UIHelper.logException.
 */
package it.fenletec.gea5.activities.common;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;

public class BaseFragment extends Fragment {
    protected Activity mActivity;

    /**
     * Logs with MessageTypes.None; the two-argument form lets callers choose how the message is
     * shown.
     */
    protected void logException(Exception ex) {
        logException(ex, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception ex, UIHelper.MessageTypes messageType) {
        UIHelper.logException(getActivity(), ex, messageType);
    }

    /**
     * Returns the first non-null of the cached activity, getActivity() and
     * AppContext.mainActivity. When all three are null, the last getActivity() returns null.
     */
    protected Activity getActivityFrag() {
        if (mActivity != null) {
            return mActivity;
        }
        else if (getActivity() != null) {
            return getActivity();
        }
        else if (AppContext.mainActivity != null)
            return (Activity) AppContext.mainActivity;

        return getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity =(Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
}
