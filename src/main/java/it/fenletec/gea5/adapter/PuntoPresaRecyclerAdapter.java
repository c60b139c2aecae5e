/*
 * Shows a list of PuntoPresa rows, each with its punto_presa_id text and an edit button, and
 * passes clicks on them to the fragment's listener. Every row shares the same two click listeners.
 * onBindViewHolder tags the row view and its edit button with the bound item, and the listeners
 * read that tag back, so a reused holder reports the item it shows now.
 */
package it.fenletec.gea5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntiPresaFragment;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.List;

public class PuntoPresaRecyclerAdapter extends RecyclerView.Adapter<PuntoPresaRecyclerAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied, so changes to it show only after the adapter is
     * notified.
     */
    private final List<PuntoPresa> puntiPresa;
    private final PuntiPresaFragment.OnListFragmentInteractionListener listener;

    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Notify the listener that an item has been selected.
            listener.onSelected((PuntoPresa) v.getTag());
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onRequestModification((PuntoPresa) v.getTag());
        }
    };

    public PuntoPresaRecyclerAdapter(List<PuntoPresa> items, PuntiPresaFragment.OnListFragmentInteractionListener listener) {
        puntiPresa = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the row take its layout params from the parent without being attached
        // to it, since RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.puntopresa_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        PuntoPresa puntoPresa = puntiPresa.get(position);
        holder.codicePresaText.setText(puntoPresa.punto_presa_id);
        // Both tags must be set again on every bind, because the listeners cast the tag to
        // PuntoPresa.
        holder.itemView.setTag(puntoPresa);
        holder.editButton.setTag(puntoPresa);
    }

    @Override
    public int getItemCount() {
        return puntiPresa.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView codicePresaText;
        private final ImageButton editButton;

        private ViewHolder(View view) {
            super(view);
            codicePresaText = view.findViewById(R.id.codicePresaText);
            editButton = view.findViewById(R.id.editButton);
            // The listeners are attached once per holder here, not on every bind.
            view.setOnClickListener(selectClickListener);
            editButton.setOnClickListener(editClickListener);
        }
    }
}
