/*
 * Describes a reading's display layout read from JSON: an optional title row and a list of rows,
 * each made of a label template and a content template. Both templates are resolved against a
 * Lettura through UtilityHelper.getMatchedString. The nested serializer lets ActiveAndroid store a
 * whole configuration in a string column as JSON, using RestClient.GSON in both directions.
 */
package it.fenletec.gea5.model;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.RestClient;

import java.util.List;

public class DisplayConfiguration {

    @Expose
    @SerializedName("title")
    public Row title;

    @Expose
    @SerializedName("rows")
    public List<Row> rows;

    public static class Row {

        @Expose
        @SerializedName("highlight")
        public boolean highlight;

        @Expose
        @SerializedName("content")
        public String content; // template string

        @Expose
        @SerializedName("label")
        public String label; // template string

        public String getLabel(Lettura reading) {
            return UtilityHelper.getMatchedString(label, reading);
        }

        public String getContent(Lettura reading) {
            return UtilityHelper.getMatchedString(content, reading);
        }

        public String getText(Lettura reading) {
            // For example, a label resolving to "Matricola:" and content resolving to "123" give
            // "Matricola: 123"; if either part resolves to null, the word null appears in the
            // text.
            return String.format("%s %s", getLabel(reading), getContent(reading));
        }
    }

    public static class DisplayConfigurationSerializer extends TypeSerializer {

        @Override
        public Class<?> getDeserializedType() {
            return DisplayConfiguration.class;
        }

        @Override
        public Class<?> getSerializedType() {
            return String.class;
        }

        @Override
        public Object serialize(Object data) {
            // A null configuration stays null, so no JSON is written for it.
            if (data == null)
                return null;
            return RestClient.GSON.toJson(data);
        }

        @Override
        public Object deserialize(Object data) {
            // A value that is not a String, or that JavaHelper.isNullOrEmpty rejects, gives null
            // instead of being parsed.
            if (data instanceof String && !JavaHelper.isNullOrEmpty((String) data)) {
                return RestClient.GSON.fromJson((String) data, DisplayConfiguration.class);
            } else {
                return null;
            }
        }
    }
}
