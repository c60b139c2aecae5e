/*
 * Turns app events into tagged text lines: navigation by activity class name, saved entities by a
 * reflective dump of their fields, and exceptions by their full stack trace. Every public method
 * goes through write. When AppContext.mainActivity is set, write passes the line to
 * LogService.geaLog; otherwise it sends it to logcat.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.services.LogService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Audit log of the app: one entry per screen opened, per record saved and per exception, written
 * to the daily encrypted log through LogService.geaLog. The context is AppContext.mainActivity;
 * before the main menu has set it, entries are dropped.
 */
public class LogHelper {

    /**
     * These three tags keep navigation, data and exception entries apart in the log, and they are
     * public so other code can use them too.
     */
    public static final String TAG_NAVIGATION = "GEA_NAVIGATION";
    public static final String TAG_DATA = "GEA_DATA";
    public static final String TAG_EXCEPTION = "GEA_EXCEPTION";

    /** Longer text values (e.g. Base64 photos) are left out of the entries. */
    private static final int MAX_VALUE_LENGTH = 256;

    public static void logActivityNavigation(Class<?> activity) {
        write(TAG_NAVIGATION, "APERTURA " + (activity != null ? activity.getSimpleName() : "null"));
    }

    /**
     * A reading is written through its own toString, while the other entities go through describe.
     */
    public static void logLettura(Lettura lettura) {
        write(TAG_DATA, "SALVATA LETTURA " + lettura);
    }

    public static void logLetturaExtra(LetturaExtra letturaExtra) {
        write(TAG_DATA, "SALVATA NUOVA UTENZA " + describe(letturaExtra));
    }

    public static void logRadioDato(RadioDato radioDato) {
        write(TAG_DATA, "SALVATO DATO RADIO " + describe(radioDato));
    }

    public static void logAttivita(Attivita attivita) {
        write(TAG_DATA, "SALVATA ATTIVITA " + describe(attivita));
    }

    public static void logMagazzino(Magazzino magazzino) {
        write(TAG_DATA, "AGGIORNATO MAGAZZINO " + describe(magazzino));
    }

    public static void logPuntoPresa(PuntoPresa puntoPresa) {
        write(TAG_DATA, "SALVATO PUNTO PRESA " + describe(puntoPresa));
    }

    public static void logPuntoErogazione(PuntoErogazione puntoErogazione) {
        write(TAG_DATA, "SALVATO PUNTO EROGAZIONE " + describe(puntoErogazione));
    }

    /**
     * getStackTraceString gives the multi-line trace as printStackTrace would print it, so one
     * entry carries the whole trace.
     */
    public static void logException(Exception exception) {
        write(TAG_EXCEPTION, Log.getStackTraceString(exception));
    }

    private static void write(String tag, String text) {
        Context context = AppContext.mainActivity;
        // Without the activity context, the line reaches only logcat and never the encrypted daily
        // file.
        if (context == null) {
            Log.d(tag, text);
            return;
        }
        LogService.geaLog(context, tag, text);
    }

    /**
     * "name=value" for each public instance field holding a string, number, boolean or date.
     */
    private static String describe(Object item) {
        if (item == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(item.getClass().getSimpleName()).append(" {");
        // getFields lists the public fields of the class and its superclasses, in no guaranteed
        // order, so private fields never show up in the dump.
        for (Field field : item.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            // Only primitives, strings, numbers, Booleans and dates pass this filter; collections
            // and nested entities are skipped, which keeps the dump on one flat line.
            if (!(type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                    || type == Boolean.class || type == Date.class)) {
                continue;
            }
            try {
                Object value = field.get(item);
                // Oversized strings are dropped whole rather than cut. A 300-character photo field
                // disappears, while a value "abc" appears as name=abc, and a null field prints as
                // name=null.
                if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                    continue;
                }
                sb.append(' ').append(field.getName()).append('=').append(value);
            } catch (IllegalAccessException ex) {
                // skip the field
            }
        }
        // The result looks like, for example, "Attivita { a=1 b=x }", with the simple class name
        // followed by the kept fields.
        return sb.append(" }").toString();
    }
}
