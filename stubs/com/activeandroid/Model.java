package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): base class of a table row.
 *
 * mId is the row id. When the table's id column is also a @Column field (see TableInfo), that
 * field is the id: save() writes the row with the field's value (updating the row that has it, or
 * inserting it), and a field left at 0 gets the id SQLite assigns.
 */
public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Updates the row of this id, or inserts it when there is none. Returns the row id, or -1 when
     * SQLite refused the insert (a NOT NULL or UNIQUE constraint; Android logs the reason).
     */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            putValue(values, info.getColumnName(field), field);
        }

        Field idField = info.getIdField();
        Long fieldId = null;
        if (idField != null) {
            Object value = values.get(info.getColumnName(idField));
            if (value instanceof Number && ((Number) value).longValue() != 0) {
                fieldId = ((Number) value).longValue();
            } else {
                values.remove(info.getColumnName(idField));
            }
        }

        Long rowId = mId != null ? mId : fieldId;
        if (rowId != null && db.update(info.getTableName(), values, info.getIdName() + " = ?",
                new String[]{rowId.toString()}) > 0) {
            mId = fieldId != null ? fieldId : rowId;
        } else {
            if (rowId != null && fieldId == null) {
                values.put(info.getIdName(), rowId);
            }
            long inserted = db.insert(info.getTableName(), null, values);
            if (inserted == -1) {
                return -1L;
            }
            mId = inserted;
        }

        if (idField != null && fieldId == null) {
            setField(idField, mId);
        }
        return mId;
    }

    /**
     * Deletes the row of this id; a row never saved has nothing to delete.
     */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + " = ?", new String[]{mId.toString()});
    }

    /**
     * The row with this id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = Cache.getTableInfo(type);
        return new Select().from(type).where(info.getIdName() + " = ?", id).executeSingle();
    }

    /**
     * Fills the id and the fields from the cursor's current row. Columns the cursor lacks leave
     * their fields as they are, and so does NULL for a primitive field.
     */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
        }
        for (Field field : info.getFields()) {
            int index = cursor.getColumnIndex(info.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            TypeSerializer serializer = Cache.getParserForType(type);
            Class<?> storedType = serializer != null ? serializer.getSerializedType() : type;
            Object value = cursor.isNull(index) ? null : readValue(cursor, index, storedType);
            if (serializer != null) {
                value = serializer.deserialize(value);
            }
            if (value == null && type.isPrimitive()) {
                continue;
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == char.class || type == Character.class) {
            String text = cursor.getString(index);
            return text.isEmpty() ? null : text.charAt(0);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (ReflectionUtils.isModel(type)) {
            return load((Class<? extends Model>) type, cursor.getLong(index));
        } else if (ReflectionUtils.isSubclassOf(type, Enum.class)) {
            return Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
        }
        throw new IllegalStateException("Column type not supported: " + type.getName());
    }

    private void putValue(ContentValues values, String column, Field field) {
        Object value;
        try {
            value = field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        TypeSerializer serializer = Cache.getParserForType(field.getType());
        if (serializer != null && value != null) {
            value = serializer.serialize(value);
        }

        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof String || value instanceof Character) {
            values.put(column, value.toString());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else {
            throw new IllegalStateException("Column type not supported: " + value.getClass().getName());
        }
    }

    private void setField(Field field, long id) {
        try {
            Class<?> type = field.getType();
            if (type == int.class || type == Integer.class) {
                field.set(this, (int) id);
            } else if (type == long.class || type == Long.class) {
                field.set(this, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two rows are equal when they have the same table and the same id; a row not yet saved is
     * equal only to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (mId == null || !(obj instanceof Model)) {
            return false;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId) && Cache.getTableInfo(getClass()).getTableName()
                .equals(Cache.getTableInfo(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * Cache.getTableInfo(getClass()).getTableName().hashCode() + mId.hashCode();
    }
}
