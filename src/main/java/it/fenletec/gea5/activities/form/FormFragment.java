/*
 * Builds a form screen from a Form record's stored XML configuration, nesting one AttivitaFragment
 * per configured view inside a single container. newInstance packs the caller's values into the
 * argument Bundle; onCreate unpacks them, loads the Form by id and parses its config; onCreateView
 * then creates or reattaches the child fragments and keeps references to them in childFragments.
 * The validateData, saveCurrentFragment and setExternalEntityId methods fan out over that list, so
 * they only reach children that onCreateView has already registered.
 */
package it.fenletec.gea5.activities.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.Model;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.common.ParseConfigXmlHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.entities.Form;

import java.util.ArrayList;
import java.util.List;

public class FormFragment<T extends Model> extends BaseFragment {
    private static final String ARG_ENTITY_ID = "p_entity_id";
    private static final String ARG_ENTITY_EXTERNAL_ID = "p_entity_external_id";
    private static final String ARG_ENTITY_TYPE = "p_entity_type";
    private static final String ARG_ENTE_ID = "p_ente_id";
    private static final String ARG_FORM_ID = "p_form_id";
    private static final String ARG_FORCE_NEW_DATA = "p_force_new_data";

    private Class<T> type;
    private String externalEntityId;
    private int enteId;
    private ReadingConfig config;
    private boolean forceNewData;

    /**
     * Filled by onCreateView, which clears it first, so it holds exactly the children of the
     * current view and never duplicates after the view is recreated.
     */
    private List<AttivitaFragment> childFragments = new ArrayList<>();

    public void setExternalEntityId(String externalEntityId) {
        this.externalEntityId = externalEntityId;

        // Children created later still get the new id, because onCreateView passes the
        // externalEntityId field to AttivitaFragment.newInstance.
        for (AttivitaFragment fragment : childFragments) {
            fragment.setExternalEntityId(externalEntityId);
        }
    }

    public FormFragment() {
    }

    public static <T> FormFragment newInstance(Long entityId, String externalEntityId, Class<T> type, int enteId, long formId, boolean forceNewData) {
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        // With a null entityId the key is simply left out, and the later Bundle.getLong read in
        // onCreateView then yields 0.
        if (entityId != null) {
            args.putLong(ARG_ENTITY_ID, entityId);
        }
        args.putString(ARG_ENTITY_EXTERNAL_ID, externalEntityId);
        args.putSerializable(ARG_ENTITY_TYPE, type);
        args.putInt(ARG_ENTE_ID, enteId);
        args.putLong(ARG_FORM_ID, formId);
        args.putBoolean(ARG_FORCE_NEW_DATA, forceNewData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Any failure here, such as a missing Form or unparsable XML, is only printed; config
            // stays null and onCreateView falls back to the error text. Fields after the failing
            // step keep their defaults, so forceNewData stays false if parsing throws.
            try {
                type = (Class<T>) args.getSerializable(ARG_ENTITY_TYPE);
                externalEntityId = args.getString(ARG_ENTITY_EXTERNAL_ID);
                enteId = args.getInt(ARG_ENTE_ID);

                Form form = Form.load(Form.class, args.getLong(ARG_FORM_ID));
                config = new ParseConfigXmlHelper().parseConfigXml(form.config_xml);
                forceNewData = args.getBoolean(ARG_FORCE_NEW_DATA);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form, container, false);

        if (config == null) {
            rootView.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
            return rootView;
        }

        childFragments.clear();
        for (int i=0; i<config.views.size(); i++) {
            // A stable per-index tag ("attivita_0", "attivita_1", …) lets the child
            // FragmentManager's restored fragments be found again after recreation instead of
            // being added a second time.
            String tag = "attivita_" + i;
            AttivitaFragment fragment = (AttivitaFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                // The view entry is cast to ReadingConfigViewAct, so every entry in config.views
                // must be of that type.
                fragment = AttivitaFragment.newInstance(getArguments().getLong(ARG_ENTITY_ID), externalEntityId, type, enteId, (ReadingConfigViewAct)config.views.get(i), forceNewData);
                getChildFragmentManager().beginTransaction().add(R.id.formContainer, fragment, tag).commit();
            }
            childFragments.add(fragment);
        }

        return rootView;
    }

    public boolean validateData() {
        // Stops at the first child that fails, so later children are not validated once one
        // returns false.
        for (AttivitaFragment fragment: childFragments) {
            if (!fragment.validateData()) {
                return false;
            }
        }
        return true;
    }

    public void saveCurrentFragment() {
        for (AttivitaFragment fragment: childFragments) {
            fragment.saveCurrentFragment();
        }
    }
}
