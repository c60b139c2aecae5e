/*
 * Shows a print button for a reading and records whether printing succeeded. The button opens
 * PrinterActivity2 with the configured title and print content through the host activity. A
 * RESULT_OK for either printer request code sets the reading's cartolina to 1. validateData then
 * rejects a required slot until cartolina is 1, and saving stores nothing because the flag is
 * written straight into the reading.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

public class ReadingContentPrinterFragment extends ReadingBaseFragment {

    // DEFAULT TITLE
    private static final String DEFAULT_TITLE = "Stampa cartolina";

    /*
        ARGUMENTS
     */
    private static final String ARG_CONFIG = "p_config";

    /**
     * Set in onCreate from the arguments bundle and read without null checks in initView and
     * validateData.
     */
    private ReadingConfigViewPrinter config;

    public ReadingContentPrinterFragment() {
        super();
        // Required empty public constructor
    }

    /**
     * Fragment factory
     */
    public static ReadingContentPrinterFragment newInstance(int letturaIdx, ReadingConfigViewPrinter config) {
        ReadingContentPrinterFragment fragment = new ReadingContentPrinterFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewPrinter) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reading_content_printer, container, false);
        TextView view1 = (TextView) view.findViewById(R.id.printerBtnLabel);
        initView(view);
        return view;
    }

    /**
     *  Inits the UI and the controls based on the printer configuration
     * @param view
     */
    private void initView(View view){
        String newline = System.getProperty("line.separator");
        // The configured label replaces the layout's text only when non-empty and on a single
        // line; otherwise the layout's own text stays.
        if(config.Label != null && config.Label.length() > 0 && !config.Label.contains(newline))
            ((TextView) view.findViewById(R.id.printerBtnLabel)).setText(config.Label);

        view.findViewById(R.id.contentReadPrintButton).setOnClickListener(this::printerBtnPrintClick);
    }

    private void printerBtnPrintClick(View v) {

        try {

            Intent i = new Intent(getActivity(), PrinterActivity2.class);
            String title = config.Label;
            if (title == null || title.length() == 0) {
                title = DEFAULT_TITLE;
            }
            i.putExtra("PARAM_TITLE", title);
            if(config != null)
                i.putExtra("ARG_CONFIG_PRINT", config.PrintContent);
            // Started from the host activity, so the result reaches the activity first; this uses
            // the without-closing printer code.
            getActivity().startActivityForResult(i, AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PRINTER_WITHOUT_CLOSING);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PRINTER:
            // Both printer codes are handled alike; only RESULT_OK marks the card as printed, and
            // nothing here resets it to 0.
            case AppConsts.ActivityRequestTypes.REQ_READING_CONTENT_PRINTER_WITHOUT_CLOSING:
                try {

                    if(resultCode == Activity.RESULT_OK){
                        super.lettura.cartolina = 1;
                    }

                } catch (Exception ex) {
                    logException(ex, UIHelper.MessageTypes.Alert);
                }
                break;
        }
    }

    @Override
    public boolean validateData() {
        // A required slot fails with a warning until a print has returned OK.
        if (config.IsRequired) {
            if (super.lettura.cartolina != 1) {
                String message = this.getString(R.string.reading_warning_printer_required);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }
        }
        return true;
    }

    /**
     * Nothing to write, since cartolina is set on the reading as soon as the print result arrives.
     */
    @Override
    public void saveCurrentFragment() {
        // nothing to save
    }
}
