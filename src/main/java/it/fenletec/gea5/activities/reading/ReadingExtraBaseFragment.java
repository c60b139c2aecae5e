/*
 * Base for extra fragments tied to a reading index. Like ReadingBaseFragment, it gives each
 * instance a random id and provides no-op hooks. It reads no arguments, leaves ReadingContext
 * untouched, and always reports the reading as active.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;

import it.fenletec.gea5.activities.common.BaseFragment;

import java.util.UUID;

public class ReadingExtraBaseFragment extends BaseFragment {

    protected static final String ARG_LETTURA_IDX = "p_lettura_idx";


    // Active reading
    protected int letturaIdx;

    protected String uniqueId;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uniqueId = UUID.randomUUID().toString();
    }

    public void requestFocus() {
    }

    public void saveCurrentFragment() {
    }

    public boolean validateData() {
        return true;
    }

    public boolean hasModifiedData() {
        return false;
    }

    public void loadFragment() {
    }

    public boolean isLetturaActive(){
      return true;
    }
}
