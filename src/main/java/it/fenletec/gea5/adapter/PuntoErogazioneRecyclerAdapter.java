/*
 * Lists PuntoErogazione items in a RecyclerView, each showing its punto_presa_id after "P.P.: "
 * and its punto_erogazione_id after "P.E.: ". The adapter reads the list it was given and never
 * changes it. At bind time the item is stored as the tag of both the row and its edit button. Two
 * shared listeners, attached once per holder, then pass that item to the fragment's listener: a
 * row tap calls onSelected and the edit button calls onRequestModification.
 */
package it.fenletec.gea5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntiErogazioneFragment;
import it.fenletec.gea5.db.entities.PuntoErogazione;

import java.util.List;

public class PuntoErogazioneRecyclerAdapter extends RecyclerView.Adapter<PuntoErogazioneRecyclerAdapter.ViewHolder> {

    private final List<PuntoErogazione> puntiErogazione;
    private final PuntiErogazioneFragment.OnListFragmentInteractionListener listener;

    public PuntoErogazioneRecyclerAdapter(List<PuntoErogazione> puntiErogazione, PuntiErogazioneFragment.OnListFragmentInteractionListener listener) {
        this.puntiErogazione = puntiErogazione;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.puntoerogazione_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PuntoErogazione puntoErogazione = puntiErogazione.get(position);
        holder.codicePresaText.setText("P.P.: " + puntoErogazione.punto_presa_id);
        holder.codiceErogazioneText.setText("P.E.: " + puntoErogazione.punto_erogazione_id);
        // Tags are reset on every bind, so a recycled holder reports the item it now shows.
        holder.itemView.setTag(puntoErogazione);
        holder.editButton.setTag(puntoErogazione);
    }

    @Override
    public int getItemCount() {
        return puntiErogazione.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView codicePresaText;
        private final TextView codiceErogazioneText;
        private final ImageButton editButton;

        private ViewHolder(View view) {
            super(view);
            codicePresaText = (TextView) view.findViewById(R.id.codicePresaText);
            codiceErogazioneText = (TextView) view.findViewById(R.id.codiceErogazioneText);
            editButton = (ImageButton) view.findViewById(R.id.editButton);

            // Row taps and edit taps go to different callbacks; listener must be non-null, since
            // both callbacks call it directly.
            view.setOnClickListener(selectClickListener);
            editButton.setOnClickListener(editClickListener);
        }
    }
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoErogazione puntoPresa = (PuntoErogazione) v.getTag();
            listener.onSelected(puntoPresa);
        }
    };
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PuntoErogazione puntoErogazione = (PuntoErogazione) v.getTag();
            listener.onRequestModification(puntoErogazione);
        }
    };
}
