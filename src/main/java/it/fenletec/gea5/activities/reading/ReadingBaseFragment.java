/*
 * Base for per-reading fragments. onCreate takes the reading at the index argument from the shared
 * ReadingContext.letture list and makes it the current reading. The focus, lock, save, validate
 * and load hooks do nothing here and are left for subclasses to override.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.util.Log;

import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.UUID;

public class ReadingBaseFragment extends BaseFragment {

    protected static final String ARG_LETTURA_IDX = "p_lettura_idx";

    // Active reading
    protected Lettura lettura;
    protected int letturaIdx;

    protected String uniqueId;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing or negative argument leaves letturaIdx at its default of 0.
            int argumentReadingIdx = getArguments().getInt(ARG_LETTURA_IDX, -1);

            if (argumentReadingIdx > -1)
                letturaIdx = argumentReadingIdx;

            // Without the shared list there is no reading to show, so the host is sent back; the
            // early return also leaves uniqueId unset.
            if (ReadingContext.letture == null) {
                Log.d("GEA_LOG_DEBUG", " lista nulla, come è possibile? if lettura: " + letturaIdx);
                getActivity().onBackPressed();
                return;
            } else {
                // When the id differs from the current reading only a log line is written; the
                // reading at the index becomes current in both branches.
                lettura = ReadingContext.letture.get(letturaIdx);
                if (ReadingContext.getCurrentLettura() != null && lettura != null && lettura.lettura_id != ReadingContext.getCurrentLettura().lettura_id) {
                    Log.d("GEA_LOG_DEBUG", "THE READING HAS BEEN CHANGED: OLD CURRENT=" + ReadingContext.getCurrentLettura().lettura_id + " NEW =" + lettura.lettura_id + " IDX " + letturaIdx);
                } else {
                    Log.d("GEA_LOG_DEBUG", "THE READING ONCREATE BASE CURRENT=" + (ReadingContext.getCurrentLettura() != null ? ReadingContext.getCurrentLettura().lettura_id : 0) + " NEW =" + (lettura != null ? lettura.lettura_id : 0) + " IDX " + letturaIdx);
                }
                ReadingContext.setCurrentLettura(lettura);
            }
        }

        // Random id, regenerated on every onCreate of this instance.
        uniqueId = UUID.randomUUID().toString();
    }

    public void requestFocus() {
    }

    public void letturaLocked() {
    }

    public void letturaUnlocked() {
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

    /**
     * True only while this fragment's reading is loaded, a current reading exists, and this index
     * is the one ReadingContext marks as current.
     */
    public boolean isLetturaActive(){
        if (lettura != null && ReadingContext.getCurrentLettura() != null) {
            return (letturaIdx == ReadingContext.currentLetturaIdx);
        }
        return false;
    }
}
