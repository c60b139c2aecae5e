/*
 * Shows the details of one reading. onCreateView looks up the reading's contract, takes its
 * single-view display configuration, and fills a title row plus one row per configured entry with
 * a label and content computed from the reading. Below them, the due-date, appointment and
 * defalchi buttons appear only when the reading has the matching data, and the extras container is
 * hidden when none is visible. One shared listener handles the map and extra buttons. Each detail
 * row opens a dialog built from the configuration stored in its tag.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.model.DisplayConfiguration;

import java.text.SimpleDateFormat;

public class ReadingDetailsFragment extends ReadingBaseFragment {

    /**
     * The index is read back by ReadingBaseFragment.onCreate, which resolves the reading before
     * onCreateView uses it.
     */
    public static ReadingDetailsFragment newInstance(int letturaIdx) {
        final ReadingDetailsFragment f = new ReadingDetailsFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_LETTURA_IDX, letturaIdx);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // lettura is already set from the shared list by ReadingBaseFragment.onCreate; the
        // contract is looked up by its appalto_id.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        DisplayConfiguration displayConfiguration = appalto.getDefaultConfigurazioneVisualizzazioneSingola();

        final View view = inflater.inflate(R.layout.fragment_reading_details, container, false);

        final ViewGroup detailsContainer = view.findViewById(R.id.detailsContainer);
        final ViewGroup extraContainer = view.findViewById(R.id.extraContainer);

        if (displayConfiguration.title != null) {
            final View titleView = view.findViewById(R.id.title);
            setupDetailRow(titleView, displayConfiguration.title);
        }

        if (displayConfiguration.rows != null) {
            for (DisplayConfiguration.Row row : displayConfiguration.rows) {
                // inflate with a parent attaches the row and returns the parent, so the new row is
                // taken as the container's last child.
                inflater.inflate(R.layout.fragment_reading_details_row, detailsContainer);
                final View rowView = detailsContainer.getChildAt(detailsContainer.getChildCount() - 1);
                setupDetailRow(rowView, row);
            }
        }

        /* Extra */
        final ImageButton letturaScadenza = extraContainer.findViewById(R.id.letturaScadenza);
        // Hidden only when start date, end date and time band are all null or empty.
        letturaScadenza.setVisibility(JavaHelper.isNullOrEmpty(lettura.data_inizio) && JavaHelper.isNullOrEmpty(lettura.data_fine) && JavaHelper.isNullOrEmpty(lettura.fascia_oraria) ? View.GONE : View.VISIBLE);
        letturaScadenza.setOnClickListener(clickListener);

        final ImageButton letturaAppuntamento = extraContainer.findViewById(R.id.letturaAppuntamento);
        letturaAppuntamento.setVisibility(lettura.data_ora_appuntamento == null ? View.GONE : View.VISIBLE);
        letturaAppuntamento.setOnClickListener(clickListener);

        final ImageButton letturaDefalchi = extraContainer.findViewById(R.id.letturaDefalchi);
        // Shown when the reading has a parent meter serial and the contract's defalchi flag is
        // non-zero.
        letturaDefalchi.setVisibility(!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre) && appalto.flag_defalchi != 0 ? View.VISIBLE : View.GONE);
        letturaDefalchi.setOnClickListener(clickListener);

        /* Extra - end */

        /* View is visible when at least one of his children is visible */
        boolean hasVisibleChild = false;
        // Stops at the first visible child; the result decides whether the whole extras strip is
        // shown.
        for (int i = 0; i < extraContainer.getChildCount(); i++) {
            final View childView = extraContainer.getChildAt(i);
            if (childView.getVisibility() == View.VISIBLE) {
                hasVisibleChild = true;
                break;
            }
        }
        extraContainer.setVisibility(!hasVisibleChild ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.custDataBtnMap).setOnClickListener(clickListener);

        return view;
    }

    private void setupDetailRow(final View rowView, final DisplayConfiguration.Row rowConfig) {
        // The row config is kept as the tag so detailClickListener can rebuild label and content
        // on tap.
        rowView.setTag(rowConfig);
        rowView.setOnClickListener(detailClickListener);

        final TextView label = rowView.findViewById(R.id.label);
        final TextView content = rowView.findViewById(R.id.content);

        label.setText(rowConfig.getLabel(lettura));
        // Empty labels are hidden rather than left as blank space.
        label.setVisibility(label.getText().length() > 0 ? View.VISIBLE : View.GONE);

        content.setText(rowConfig.getContent(lettura));
        if (rowConfig.highlight)
            content.setTextColor(ContextCompat.getColor(getContext(), R.color.brillantYellow));
    }

    private View.OnClickListener clickListener = view -> {
        if (view.getId() == R.id.custDataBtnMap) {
            // Open map
            Intent intent = new Intent(getActivity(), MapActivity.class);

            intent.putExtra("target_name", lettura.utente);
            // Manual coordinates take priority over the stored ones, with each axis checked
            // separately.
            intent.putExtra("target_lat", JavaHelper.toDouble((lettura.manual_latitude != null) ? lettura.manual_latitude : lettura.latitudine));
            intent.putExtra("target_long", JavaHelper.toDouble((lettura.manual_longitude != null) ? lettura.manual_longitude : lettura.longitudine));

            startActivity(intent);
        } else if (view.getId() == R.id.letturaScadenza) {
            String scadenza = "";

            // Builds the date text: start and end give "start X end Y", start alone gives "start
            // X", and end alone uses the best-before wording.
            if (!JavaHelper.isNullOrEmpty(lettura.data_inizio)) {
                scadenza += getString(R.string.range_reading_start) + " " + ReadingHelper.getFormattedDate(lettura.data_inizio);
                if (!JavaHelper.isNullOrEmpty(lettura.data_fine))
                    scadenza += " " + getString(R.string.range_reading_end) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            } else if (!JavaHelper.isNullOrEmpty(lettura.data_fine)) {
                scadenza = scadenza + getString(R.string.best_before) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            }

            String scadenzaOraria = "";
            if (!JavaHelper.isNullOrEmpty(lettura.fascia_oraria))
                scadenzaOraria = scadenzaOraria + getString(R.string.reading_time) + " " + lettura.fascia_oraria;

            // Dates and time band share the dialog, on two lines only when both are present.
            String message;
            if (scadenza.isEmpty())
                message = scadenzaOraria;
            else if (scadenzaOraria.isEmpty())
                message = scadenza;
            else
                message = scadenza + "\n" + scadenzaOraria;

            UIHelper.showMessage(getActivity(), getResources().getString(R.string.filter_datetime), message);
        } else if (view.getId() == R.id.letturaAppuntamento) {
            // Date and time of the same appointment are formatted separately into the message; the
            // button is visible only when this value is non-null.
            new AlertDialog.Builder(getContext())
                    .setTitle("Appuntamento")
                    .setMessage(String.format("Appuntamento fissato presso questo utente il giorno %s alle ore %s.",
                            new SimpleDateFormat("dd/MM/yyyy").format(lettura.data_ora_appuntamento),
                            new SimpleDateFormat("HH:mm").format(lettura.data_ora_appuntamento)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        } else if (view.getId() == R.id.letturaDefalchi) {
            // In defalchi navigation only an info dialog is shown; otherwise the user is asked,
            // and the activity closes when the answer is true.
            if (ReadingContext.readingModeType == AppConsts.NavigationType.NAVIGATION_DEFALCHI)
                new AlertDialog.Builder(getContext())
                        .setTitle("Defalchi")
                        .setMessage("Questo contatore fa parte di una famiglia.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            else
                ReadingHelper.askForDefalchi(getContext(), lettura, result -> {
                    if (result != null && result)
                        getActivity().finish();
                });
        }
    };

    private View.OnClickListener detailClickListener = view -> {
        // Label and content are recomputed from the current reading at click time.
        DisplayConfiguration.Row tag = (DisplayConfiguration.Row) view.getTag();
        new AlertDialog.Builder(getContext())
                .setTitle(tag.getLabel(lettura))
                .setMessage(tag.getContent(lettura))
                .show();
    };
}
