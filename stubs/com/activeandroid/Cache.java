package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): holds the application context, the
 * open database, the table description of every Model class and the type serializers.
 */
public final class Cache {

    private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TypeSerializer> sParsers = new ConcurrentHashMap<>();
    private static final List<Class<? extends Model>> sModels = new ArrayList<>();

    private static Context sContext;
    private static DatabaseHelper sDatabaseHelper;
    private static SQLiteDatabase sDatabase;

    static {
        addParser(new DateSerializer());
    }

    private Cache() {
    }

    static synchronized void initialize(Context context, String dbName, int dbVersion,
                                        List<Class<? extends Model>> models, List<TypeSerializer> serializers) {
        dispose();
        sContext = context;
        sModels.addAll(models);
        for (TypeSerializer serializer : serializers) {
            addParser(serializer);
        }
        sDatabaseHelper = new DatabaseHelper(context, dbName, dbVersion);
    }

    static synchronized void dispose() {
        if (sDatabaseHelper != null) {
            sDatabaseHelper.close();
        }
        sDatabaseHelper = null;
        sDatabase = null;
        sContext = null;
        sModels.clear();
        sParsers.clear();
        addParser(new DateSerializer());
    }

    private static void addParser(TypeSerializer serializer) {
        sParsers.put(serializer.getDeserializedType(), serializer);
    }

    /**
     * Opens the database on first use. Throws IllegalStateException before initialize.
     */
    static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            if (sDatabaseHelper == null) {
                throw new IllegalStateException("ActiveAndroid is not initialized: call ActiveAndroid.initialize(context)");
            }
            sDatabase = sDatabaseHelper.getWritableDatabase();
        }
        return sDatabase;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Describes any Model class. A class met for the first time while the database is open gets
     * its table at once, even if AA_MODELS does not list it.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            synchronized (Cache.class) {
                info = sTableInfos.get(type);
                if (info == null) {
                    info = new TableInfo(type);
                    sTableInfos.put(type, info);
                    if (sDatabase != null) {
                        syncTable(sDatabase, info);
                    }
                }
            }
        }
        return info;
    }

    /**
     * The serializer registered for this exact field type, or null.
     */
    public static TypeSerializer getParserForType(Class<?> type) {
        return sParsers.get(type);
    }

    /**
     * Creates the table when missing and adds the columns it lacks (without their NOT NULL and
     * UNIQUE constraints, which SQLite cannot add to an existing table).
     */
    private static void syncTable(SQLiteDatabase db, TableInfo info) {
        db.execSQL(info.getCreateTableSql());
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + info.getTableName() + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase());
            }
        } finally {
            cursor.close();
        }
        for (Field field : info.getFields()) {
            String column = info.getColumnName(field);
            if (!columns.contains(column.toLowerCase())) {
                db.execSQL("ALTER TABLE " + info.getTableName() + " ADD COLUMN " + column + " " + TableInfo.getSqlType(field));
                columns.add(column.toLowerCase());
            }
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables are made in onOpen, which also runs after a create.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // onOpen adds the new tables and columns; no data is migrated.
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Set<Class<? extends Model>> types = new HashSet<>(sModels);
            for (Class<?> type : sTableInfos.keySet()) {
                types.add(type.asSubclass(Model.class));
            }
            for (Class<? extends Model> type : types) {
                syncTable(db, getTableInfo(type));
            }
        }
    }

    /**
     * java.util.Date is stored as epoch milliseconds.
     */
    private static final class DateSerializer extends TypeSerializer {

        @Override
        public Class<?> getDeserializedType() {
            return Date.class;
        }

        @Override
        public Class<?> getSerializedType() {
            return Long.class;
        }

        @Override
        public Object serialize(Object data) {
            return data == null ? null : ((Date) data).getTime();
        }

        @Override
        public Object deserialize(Object data) {
            return data == null ? null : new Date(((Number) data).longValue());
        }
    }
}
