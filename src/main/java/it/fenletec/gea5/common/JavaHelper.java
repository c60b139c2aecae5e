package it.fenletec.gea5.common;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generic static utilities: strings, numbers, current date and time as the app stores them, and
 * reflective access to fields by name.
 */
public final class JavaHelper {

    /** Format of Lettura.data_lettura (matched as text by ReadingsDAO). */
    private static final String DATE_FORMAT = "dd-MM-yyyy";
    private static final String TIME_FORMAT = "HH:mm:ss";
    /** Same pattern as the sniffer timestamps saved next to the radio data. */
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy-HH:mm:ss";

    private JavaHelper() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Parses a decimal written with a point or a comma. Null, empty or non-numeric text gives 0.
     */
    public static double toDouble(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.trim().replace(',', '.');
        if (text.isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Integer part of the number in the text (decimals are truncated). Null, empty or non-numeric
     * text gives 0.
     */
    public static int toInteger(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return (int) toDouble(text);
        }
    }

    /**
     * True only for text that is a number greater than zero.
     */
    public static boolean isNumericGreaterThanZero(String value) {
        if (isNullOrEmpty(value)) {
            return false;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.')) > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** Today as dd-MM-yyyy, the format of Lettura.data_lettura. */
    public static String getCurrentDateString() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date());
    }

    /** Now as HH:mm:ss. */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date());
    }

    /** Now as dd/MM/yyyy-HH:mm:ss, used for radio data and photo/print timestamps. */
    public static String getCurrentDateTimeString() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(new Date());
    }

    /** Today in the same format as getCurrentDateString, for LetturaExtra.data_lettura. */
    public static String getDateAsString() {
        return getCurrentDateString();
    }

    /**
     * The current instant. A Date holds UTC epoch milliseconds whatever the time zone, so values
     * compare with System.currentTimeMillis.
     */
    public static Date GetUTCDateTimeAsDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * One text line with the last GPS fix of AppContext.gpsHelper, for the photo overlay.
     */
    public static String getCurrentPositionString() {
        GPSHelper gps = AppContext.gpsHelper;
        if (gps == null || !gps.hasLocation() || gps.getLatitude() == -1 || gps.getLongitude() == -1) {
            return "GPS: posizione non disponibile";
        }
        String line = String.format(Locale.US, "LAT: %.6f LON: %.6f", gps.getLatitude(), gps.getLongitude());
        if (gps.getAccuracy() > 0) {
            line += String.format(Locale.US, " ACC: %.0fm", gps.getAccuracy());
        }
        return line;
    }

    /**
     * Value of the field with that name, searched in the class and its superclasses, private
     * fields included. Null when the object or the field does not exist.
     */
    public static Object get(Object target, String fieldName) {
        Field field = findField(target, fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Writes the field with that name, searched as in get. Text is converted when the field is
     * numeric (empty text gives 0 for a primitive). A missing field is ignored; a value the field cannot hold throws
     * IllegalStateException, so callers can retry with another type.
     */
    public static void set(Object target, String fieldName, Object value) {
        Field field = findField(target, fieldName);
        if (field == null) {
            return;
        }
        try {
            field.set(target, convert(field.getType(), value));
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            throw new IllegalStateException("Impossibile impostare il campo " + fieldName + " con " + value, ex);
        }
    }

    private static Object convert(Class<?> type, Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim().replace(',', '.');
        if (text.isEmpty() && type.isPrimitive() && type != boolean.class && type != char.class) {
            // An emptied numeric field is stored as 0.
            text = "0";
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(text);
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(text);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
        return value;
    }

    private static Field findField(Object target, String fieldName) {
        if (target == null || isNullOrEmpty(fieldName)) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        return null;
    }
}
