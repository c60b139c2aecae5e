/*
 * Gson deserializer that turns a JSON string into a Date by trying a list of SimpleDateFormat
 * patterns in order. It returns the first successful parse, or null if no pattern matches. The
 * default constructor loads three patterns: a T-separated date-time with a numeric zone offset, a
 * space-separated date-time, and a date only. The two-argument constructor uses just the two given
 * patterns.
 */
package it.fenletec.gea5.rest.deserializer;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {

    public final String dateFormat1 = "yyyy-MM-dd'T'HH:mm:ssZ";
    public final String dateFormat2 = "yyyy-MM-dd HH:mm:ss";
    public final String dateFormat3 = "yyyy-MM-dd";


    private String mDateFormat1;
    private String mDateFormat2;
    /**
     * Order matters. parse(String) may stop before the end of the input, so the date-only pattern
     * also accepts a full date-time string. The date-only pattern therefore has to come last,
     * after the more specific patterns.
     */
    private List<String> mListDateFormat;

    public DateDeserializer() {
        mListDateFormat = new ArrayList<>();
        mListDateFormat.add(dateFormat1);
        mListDateFormat.add(dateFormat2);
        mListDateFormat.add(dateFormat3);
    }

    public DateDeserializer(String mDateFormat1, String mDateFormat2) {
        this.mDateFormat1 = mDateFormat1;
        this.mDateFormat2 = mDateFormat2;

        this.mListDateFormat = new ArrayList<>();
        this.mListDateFormat.add(mDateFormat1);
        this.mListDateFormat.add(mDateFormat2);
    }

    @Override
    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        String date = jsonElement.getAsString();

        // try each format in order, returning the first successful parse
        for(String format : mListDateFormat) {
            // A new formatter is built for each attempt, so no SimpleDateFormat instance is shared
            // between calls or threads. The Italian locale only affects locale-dependent fields.
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ITALIAN);
            try {
                return formatter.parse(date);
            } catch (ParseException e) {
                Log.w("Fromatter date","Impossible parse of " + date + " with this format: " + format);
            }
        }

        // When no pattern matches, Gson receives null and the target field is left null instead of
        // failing the whole parse.
        return null;
    }

}
