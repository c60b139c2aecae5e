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
import it.fenletec.gea5.adapter.PuntoPresaRecyclerAdapter;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment listing the punti presa of one configuration, filtered by the search text.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PuntiPresaFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    private PuntoPresaRecyclerAdapter adapter;
    private String searchString;
    private List<PuntoPresa> puntiPresa = new ArrayList<>();
    private ConfigurazioneCensimentoPrese configurazione;
    private SharedPreferencesStorage sharedPreferences;

    public static PuntiPresaFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiPresaFragment fragment = new PuntiPresaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sharedPreferences = sharedPreferences;
        // The list is built here once; refresh refills this same instance, which the adapter keeps.
        fragment.puntiPresa = PreseDAO.getPuntiPresa(configurazione, null, sharedPreferences.get("preseSortType", 0));
        fragment.configurazione = configurazione;
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PuntiPresaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mListener is already set here.
        adapter = new PuntoPresaRecyclerAdapter(puntiPresa, mListener);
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
        // Reloads on every resume, so prese created or edited in other activities show up on return.
        refresh();
    }

    public void setConfigurazione(ConfigurazioneCensimentoPrese configurazione) {
        this.configurazione = configurazione;
        refresh();
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
        refresh();
    }

    public void refresh() {
        if (configurazione == null || sharedPreferences == null) {
            return;
        }
        // Refilled in place, so the list handed to the adapter is the one that changes.
        puntiPresa.clear();
        puntiPresa.addAll(PreseDAO.getPuntiPresa(configurazione, searchString, sharedPreferences.get("preseSortType", 0)));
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
        void onSelected(PuntoPresa item);
        void onRequestModification(PuntoPresa item);
    }
}
