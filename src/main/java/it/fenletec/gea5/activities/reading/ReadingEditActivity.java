/*
 * Hosts one or more ReadingContentCensimentoFragment editors for fields of the reading at the
 * index passed in the intent. On first creation only, onCreate reads the extras and adds either
 * one fragment per name in the field array, tagged with that name, or a first fragment tagged "CS"
 * plus an optional second one tagged "CS2". The save button finds the fragments again by the same
 * tags, calls saveCurrentFragment on each and closes the activity, so the tags used in both
 * methods must stay in step.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentCensimentoFragment;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;

public class ReadingEditActivity extends BaseActivity {

    // Parameters
    public static final String ARG_LETTURA_IDX = "p_lettura_idx";
    public static final String ARG_FIELD_NAME = "p_field_name";
    public static final String ARG_FIELD_NAME_SECOND = "p_field_name_second";
    public static final String ARG_FIELD_NAME_DEFAULT = "p_field_name_default";
    public static final String ARG_FIELD_NAME_DEFAULT_SECOND = "p_field_name_default_second";
    /**
     * When present and non-empty, this array takes precedence over the first and second field
     * names.
     */
    public static final String ARG_FIELD_ARRAY = "p_field_array";
    public static final String ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT = "p_field_ignore_if_equals_default";
    public static final String ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT_SECOND = "p_field_ignore_if_equals_default_second";

    // Input data
    private int letturaIdx;
    private String[] mArrayFields;
    private String fieldName;
    private String fieldNameDefault;
    private String fieldName2;
    private String fieldNameDefault2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading_edit);

        // Check intent data
        if (getIntent().getExtras() != null) {
            // A missing index defaults to 0, the first reading.
            letturaIdx = getIntent().getIntExtra(ARG_LETTURA_IDX, 0);

            // Extras are read even on recreation, since readingEditBtnSaveClick needs mArrayFields
            // to know which tags to look for.
            if(getIntent().hasExtra(ARG_FIELD_ARRAY))
                mArrayFields = getIntent().getStringArrayExtra(ARG_FIELD_ARRAY);

            if(getIntent().hasExtra(ARG_FIELD_NAME))
                fieldName = getIntent().getStringExtra(ARG_FIELD_NAME);

            if(getIntent().hasExtra(ARG_FIELD_NAME_DEFAULT))
                fieldNameDefault = getIntent().getStringExtra(ARG_FIELD_NAME_DEFAULT);

            if(getIntent().hasExtra(ARG_FIELD_NAME_SECOND))
                fieldName2 = getIntent().getStringExtra(ARG_FIELD_NAME_SECOND);

            if(getIntent().hasExtra(ARG_FIELD_NAME_DEFAULT_SECOND))
                fieldNameDefault2 = getIntent().getStringExtra(ARG_FIELD_NAME_DEFAULT_SECOND);

            // On recreation the fragment manager restores the fragments already added, so adding
            // them again would duplicate each editor.
            if (savedInstanceState == null) {

                // Get params from activity
                if(mArrayFields != null && mArrayFields.length > 0)
                {
                    for (String field: mArrayFields) {
                        // Array fields get an empty default value, and every one of them requests
                        // focus.
                        ReadingConfigViewCensimento configFragment = new ReadingConfigViewCensimento(
                                field, false, "");

                        configFragment.IsFocusRequested = true;
                        final ReadingContentCensimentoFragment censFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, configFragment);
                        getSupportFragmentManager().beginTransaction().add(R.id.readingEditMainContainer, censFrag, field).commit();
                    }
                }
                else
                {
                    final ReadingConfigViewCensimento configFragment = new ReadingConfigViewCensimento(
                            fieldName, false, fieldNameDefault);
                    configFragment.IsFocusRequested = true;
                    // The ignore flag defaults to false when the caller does not send it.
                    configFragment.ignoreIfEqualsDefault = getIntent().getBooleanExtra(ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT,false);

                    final ReadingContentCensimentoFragment firstFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, configFragment);
                    getSupportFragmentManager().beginTransaction().add(R.id.readingEditMainContainer, firstFrag, "CS").commit();

                    // The second editor is added only when a second field name was sent; it does
                    // not request focus, so the first editor keeps it.
                    if(fieldName2 != null)
                    {
                        ReadingConfigViewCensimento configFragment2 = new ReadingConfigViewCensimento(
                                fieldName2, false, fieldNameDefault2);
                        configFragment2.IsFocusRequested = false;
                        configFragment2.ignoreIfEqualsDefault = getIntent().getBooleanExtra(ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT_SECOND,false);

                        final ReadingContentCensimentoFragment secondFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, configFragment2);
                        getSupportFragmentManager().beginTransaction().add(R.id.readingEditMainContainer, secondFrag, "CS2").commit();
                    }
                }
            }
        }

        LogHelper.logActivityNavigation(ReadingEditActivity.class);
    }

    public void readingEditBtnSaveClick(View view) {
        try {

            if(mArrayFields != null && mArrayFields.length > 0)
            {
                for (String field: mArrayFields) {
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(field);
                    // A tag with no fragment is skipped, so a missing editor does not stop the
                    // others from saving.
                    if(frag != null)
                    {
                        final ReadingContentCensimentoFragment censFrag = (ReadingContentCensimentoFragment)frag;
                        censFrag.saveCurrentFragment();
                    }
                }
            }
            else
            {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("CS");
                if(frag != null)
                {
                    final ReadingContentCensimentoFragment censFrag = (ReadingContentCensimentoFragment)frag;
                    censFrag.saveCurrentFragment();
                }

                Fragment frag2 = getSupportFragmentManager().findFragmentByTag("CS2");
                if(frag2 != null)
                {
                    final ReadingContentCensimentoFragment censFrag = (ReadingContentCensimentoFragment)frag2;
                    censFrag.saveCurrentFragment();
                }
            }

            // Reached only if every save returned normally; on an exception the error is shown as
            // an alert and the activity stays open.
            finish();
        } catch (Exception ex){ logException(ex, UIHelper.MessageTypes.Alert); }

    }

    public void readingEditBtnCancelClick(View view) {
        // Closes without saving any editor.
        finish();
    }
}
