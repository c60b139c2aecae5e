package it.fenletec.gea5.activities.puntiprese;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.adapter.PuntoErogazioneRecyclerAdapter;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PuntiErogazioneFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    private PuntoErogazioneRecyclerAdapter adapter;
    private String searchString;
    private List<PuntoErogazione> puntiErogazione = new ArrayList<>();
    private ConfigurazioneCensimentoPrese configurazione;
    private PuntoPresa requested;
    private SharedPreferencesStorage sharedPreferences;

    public static PuntiErogazioneFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiErogazioneFragment fragment = new PuntiErogazioneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sharedPreferences = sharedPreferences;
        // The list is replaced here before onCreate, and the same instance later goes to the
        // adapter. A fragment made through the empty constructor starts with an empty list and has
        // no configuration or preferences. Sort type defaults to 0.
        fragment.puntiErogazione = PreseDAO.getPuntiErogazione(configurazione, null, sharedPreferences.get("preseSortType", 0));
        fragment.configurazione = configurazione;
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PuntiErogazioneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mListener is already set here. The adapter keeps this
        // reference even after onDetach clears the field.
        adapter = new PuntoErogazioneRecyclerAdapter(puntiErogazione, mListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_puntopresa_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads from the database on every resume, so changes made in other activities show up
        // on return.
        refresh();
    }

    public void setConfigurazione(ConfigurazioneCensimentoPrese configurazione) {

        this.configurazione = configurazione;
        // A new configuration drops the requested presa, so the list goes back to all erogazioni
        // of that configuration.
        this.requested = null;
        refresh();
    }

    public void setSearchString(String searchString) {

        this.searchString = searchString;
        refresh();
    }

    public void request(PuntoPresa presa) {

        this.requested = presa;
        refresh();
    }

    public PuntoPresa getRequested() {
        return requested;
    }


    public void refresh() {
        if (configurazione == null || sharedPreferences == null) {
            return;
        }

        // The list is refilled in place rather than reassigned, so the object handed to the
        // adapter in onCreate is the one that changes.
        puntiErogazione.clear();
        // With a requested presa, only its erogazioni are listed, filtered by the search text. In
        // that case the configuration and the stored sort type are ignored.
        puntiErogazione.addAll(requested == null
                ? PreseDAO.getPuntiErogazione(configurazione, searchString, sharedPreferences.get("preseSortType", 0))
                : PreseDAO.getPuntiErogazioneByPresaId(requested.punto_presa_id, searchString, false)

        );
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {

        //INTERACTION WITH LISTITEM
        void onSelected(PuntoErogazione item);
        void onRequestModification(PuntoErogazione item);
    }
}
