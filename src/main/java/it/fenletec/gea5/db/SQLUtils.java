/*
 * Low-level helpers over ActiveAndroid: clearing its cache, building an IN condition on a From
 * query, and updating or deleting one model row by an explicit id directly through the
 * SQLiteDatabase. update relies on getContentValues, which turns each mapped field of the model
 * into a column value and runs any registered TypeSerializer first. After each write, update and
 * delete notify the ContentResolver on the model type's ActiveAndroid content URI for that id, so
 * observers of the row can refresh.
 */
package it.fenletec.gea5.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.From;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.List;

@SuppressWarnings("unused")
public class SQLUtils {

    public static void clearCache() {
        ActiveAndroid.clearCache();
    }

    /**
     * Adds one ? placeholder per parameter and binds the list as the arguments, so three values
     * give "field IN (?,?,?)". The trailing comma is removed, and an empty list yields "field IN
     * ()". The field is inserted as text, so it must be a column expression.
     */
    public static From IN(From from, String field, List<String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameters.size(); ++i) {
            sb.append("?,");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        String queryStr = String.format(field + " IN (%s)", sb.toString());

        return from.where(queryStr, parameters.toArray());
    }

    /**
     * Writes every mapped field of model into the row whose id column equals id, whatever id the
     * model itself holds. A null id throws before anything is written.
     */
    public static Long update(Model model, Long id) {
        if (id == null){
            throw new IllegalArgumentException("id value cannot be null.");
        }
        final SQLiteDatabase db = ActiveAndroid.getDatabase();
        final ContentValues values = new ContentValues();
        final TableInfo mTableInfo = Cache.getTableInfo(model.getClass());
        final String idName = mTableInfo.getIdName();
        getContentValues(model, values, mTableInfo);
        db.update(mTableInfo.getTableName(), values, idName + "=" + id, null);
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mTableInfo.getType(), id), null);
        return id;
    }

    /**
     * Deletes the row whose id column equals id and then notifies observers; a null id throws
     * first. The model only determines which table is used.
     */
    public static Long delete(Model model, Long id) {
        if (id == null){
            throw new IllegalArgumentException("id value cannot be null.");
        }
        final SQLiteDatabase db = ActiveAndroid.getDatabase();
        final ContentValues values = new ContentValues();
        final TableInfo mTableInfo = Cache.getTableInfo(model.getClass());
        final String idName = mTableInfo.getIdName();
        getContentValues(model, values, mTableInfo);
        db.delete(mTableInfo.getTableName(), idName + "=" + id, null);
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(mTableInfo.getType(), id), null);
        return id;
    }

    /**
     * Reads each field by reflection. When a TypeSerializer is registered for the declared type,
     * the value is replaced by its serialized form, and that runtime class then picks the branch
     * below. A mismatch with getSerializedType is only logged.
     */
    private static void getContentValues(Model model, ContentValues values, TableInfo tableInfo) {
        for (Field field : tableInfo.getFields()) {

            final String fieldName = tableInfo.getColumnName(field);
            Class<?> fieldType = field.getType();

            field.setAccessible(true);

            try {
                Object value = field.get(model);
                if (value != null) {
                    final TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                    if (typeSerializer != null) {
                        // serialize data
                        value = typeSerializer.serialize(value);
                        // set new object type
                        if (value != null) {
                            fieldType = value.getClass();
                            // check that the serializer returned what it promised
                            if (!fieldType.equals(typeSerializer.getSerializedType())) {
                                Log.w(String.format("TypeSerializer returned wrong type: expected a %s but got a %s",
                                        typeSerializer.getSerializedType(), fieldType));
                            }
                        }
                    }
                }

                // TODO: Find a smarter way to do this? This if block is necessary because we
                // can't know the type until runtime.
                if (value == null) {
                    // Null values, including a null result from a serializer, are written as SQL
                    // NULL.
                    values.putNull(fieldName);
                }
                else if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    values.put(fieldName, (Byte) value);
                }
                else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                    values.put(fieldName, (Short) value);
                }
                else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    values.put(fieldName, (Integer) value);
                }
                else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                    values.put(fieldName, (Long) value);
                }
                else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                    values.put(fieldName, (Float) value);
                }
                else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                    values.put(fieldName, (Double) value);
                }
                else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    values.put(fieldName, (Boolean) value);
                }
                else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                    // Characters and Strings are both stored as text through toString.
                    values.put(fieldName, value.toString());
                }
                else if (fieldType.equals(String.class)) {
                    values.put(fieldName, value.toString());
                }
                else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                    values.put(fieldName, (byte[]) value);
                }
                else if (ReflectionUtils.isModel(fieldType)) {
                    // A related model is stored as its id, so a referenced model with id 7 writes
                    // 7.
                    values.put(fieldName, ((Model) value).getId());
                }
                else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                    // Enums are stored by name(). A type that matches no branch adds nothing for
                    // its column, so update leaves that column unchanged.
                    values.put(fieldName, ((Enum<?>) value).name());
                }
            }
            catch (IllegalArgumentException e) {
                // A reflection failure is logged and only this field is skipped; the loop carries
                // on with the rest.
                Log.e(e.getClass().getName(), e);
            }
            catch (IllegalAccessException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
    }

}
