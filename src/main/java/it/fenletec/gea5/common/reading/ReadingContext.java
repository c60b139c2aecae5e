package it.fenletec.gea5.common.reading;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.activities.reading.FragmentSearchLetture;
import it.fenletec.gea5.activities.reading.ReadingContentFragment;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Classe statica che conserva lo stato della sessione di letture: the readings behind the pager and
 * the lists, the current reading and page, the navigation mode and the open fragments.
 */
public class ReadingContext {

    /** Readings shown as pages by ReadingActivity. */
    public static List<Lettura> letture;
    /** Last list shown by the list screens or the map. */
    public static List<Lettura> listReadings;
    /** List position to restore; -1 once it has been used. */
    public static int currentPosition = 0;
    /** Index in letture of the page shown; -1 for none. */
    public static int currentLetturaIdx = -1;
    /** 0 single/linear, 1 multi, 2 route, 3 defalchi, 4 map. */
    public static int readingModeType = AppConsts.NavigationType.NAVIGATION_LINEAR;
    public static boolean readingModeLinear = true;
    /** Configuration of the last reading page built. */
    public static ReadingConfig config;
    public static ReadingContentFragment currentContentFragment;
    public static Fragment currentExtraFragment;
    public static FragmentSearchLetture searchFragment;
    public static Lettura beforeTheSeaarchReading;
    public static MapFragment.MarkerData selectedMarker;
    /** Time of the last reading save in ms; 0 = never. */
    public static long LastReadingSaveTime = 0;

    private static Lettura currentLettura;

    public static Lettura getCurrentLettura() {
        return currentLettura;
    }

    public static void setCurrentLettura(Lettura lettura) {
        currentLettura = lettura;
    }

    /**
     * Forgets the readings, the positions and the fragments of the session. The navigation mode
     * and the last save time are kept.
     */
    public static void clear() {
        letture = null;
        listReadings = null;
        currentLettura = null;
        currentPosition = 0;
        currentLetturaIdx = -1;
        config = null;
        currentContentFragment = null;
        currentExtraFragment = null;
        searchFragment = null;
        beforeTheSeaarchReading = null;
        selectedMarker = null;
    }
}
