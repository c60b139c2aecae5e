/*
 * Shows one stored Alert, looked up by id, as a dialog with an optional title, message and
 * embedded form. newInstance puts the alert and ente ids into the arguments, and onCreate reads
 * them back and loads the alert. onCreateView fills the views and adds the form as a child
 * fragment when the alert names one. The confirm button validates and saves that form, notifies
 * the listener, and closes the dialog.
 */
package it.fenletec.gea5.activities.alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.form.FormFragment;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;

public class AlertDialog extends DialogFragment {
    private static final String ARG_ALERT_ID = "p_alert_id";
    private static final String ARG_ENTE_ID = "p_ente_id";
    private Alert alert;
    private int enteId;
    private FormFragment formFragment;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * A failed validateData leaves the dialog open with nothing saved. Otherwise the listener runs
     * before dismiss(), while getDialog() still returns the showing dialog.
     */
    private View.OnClickListener confirmButtonClickListener = v -> {
        // Alerts without a form have nothing to validate or save
        if (formFragment == null || formFragment.validateData()) {
            if (formFragment != null) {
                formFragment.saveCurrentFragment();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss(getDialog());
            }
            dismiss();
        }
    };

    public AlertDialog() { }

    /**
     * The listener is held only in this field, and in the shown code it is called only from the
     * confirm button.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static AlertDialog newInstance(int alertId, int enteId) {
        AlertDialog fragment = new AlertDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ALERT_ID, alertId);
        args.putInt(ARG_ENTE_ID, enteId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read on every creation, so a recreated dialog loads the alert from the
        // database again.
        alert = CommonsDAO.getAlert(getArguments().getInt(ARG_ALERT_ID));
        enteId = getArguments().getInt(ARG_ENTE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alert_dialog, container);

        // The title and message views keep their layout visibility unless the alert has non-empty
        // text for them.
        if (!JavaHelper.isNullOrEmpty(alert.titolo)) {
            TextView title = (TextView)rootView.findViewById(R.id.title);
            title.setText(alert.titolo);
            title.setVisibility(View.VISIBLE);
        }

        if (!JavaHelper.isNullOrEmpty(alert.messaggio)) {
            TextView message = (TextView)rootView.findViewById(R.id.message);
            message.setText(alert.messaggio);
            message.setVisibility(View.VISIBLE);
        }

        if (alert.form_id != null) {
            // The child FragmentManager restores a form that was already added, so it is looked up
            // first and a new FormFragment is added only when none is found.
            formFragment = (FormFragment) getChildFragmentManager().findFragmentById(R.id.formContainer);
            if (formFragment == null) {
                formFragment = FormFragment.newInstance(alert.getId(), alert.alert_id + "", Alert.class, enteId, CommonsDAO.getForm(alert.form_id).getId(), true);
                getChildFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
            }
        }

        rootView.findViewById(R.id.confirmButton).setOnClickListener(confirmButtonClickListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Stretches the dialog to the full window width and lets its height follow the
            // content. getDialog() is null when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
