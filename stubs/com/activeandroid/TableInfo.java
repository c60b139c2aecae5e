package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): the table of a Model class, read
 * from its @Table and @Column annotations (superclass fields first).
 *
 * getFields lists the @Column fields only. The row id (Model.getId) is its own column, named by
 * @Table(id); a @Column field with that same name is that column, not a second one, and so
 * carries the row id (for example @Table(id = "lettura_id") with @Column(name = "lettura_id")).
 */
public final class TableInfo {

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();
    private Field mIdField;

    public TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        mIdName = table != null ? table.id() : Table.DEFAULT_ID_NAME;

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                field.setAccessible(true);
                mColumnNames.put(field, name);
                if (name.equalsIgnoreCase(mIdName)) {
                    mIdField = field;
                }
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableCollection(mColumnNames.keySet());
    }

    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }

    /**
     * The @Column field that carries the row id, or null when the id has no field of its own.
     */
    Field getIdField() {
        return mIdField;
    }

    String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(mTableName).append(" (")
                .append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> entry : mColumnNames.entrySet()) {
            Field field = entry.getKey();
            if (field == mIdField) {
                continue;
            }
            Column column = field.getAnnotation(Column.class);
            String type = getSqlType(field);
            sql.append(", ").append(entry.getValue()).append(' ').append(type);
            if (column.length() > -1 && type.equals("TEXT")) {
                sql.append('(').append(column.length()).append(')');
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(')').toString();
    }

    /**
     * INTEGER, REAL, TEXT or BLOB, after the field's TypeSerializer if it has one.
     */
    static String getSqlType(Field field) {
        Class<?> type = field.getType();
        TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (type.isPrimitive() && type != char.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || ReflectionUtils.isModel(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
