package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): set-up and transactions of the app's
 * SQLite database.
 *
 * initialize reads the application's manifest meta-data:
 * AA_DB_NAME (file name, default "Application.db"), AA_DB_VERSION (integer, default 1),
 * AA_MODELS (comma-separated Model class names: their tables are created, and missing columns
 * added, each time the database opens) and AA_SERIALIZERS (comma-separated TypeSerializer class
 * names; use '$' for nested classes).
 */
public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    @SuppressWarnings("unchecked")
    public static void initialize(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            com.activeandroid.util.Log.e("Application info not found", e);
        }
        if (metaData == null) {
            metaData = new Bundle();
        }

        String dbName = metaData.getString("AA_DB_NAME", "Application.db");
        Object version = metaData.get("AA_DB_VERSION");
        int dbVersion = version == null ? 1 : Integer.parseInt(version.toString().trim());

        List<Class<? extends Model>> models = new ArrayList<>();
        for (Class<?> type : loadClasses(context, metaData.getString("AA_MODELS"))) {
            models.add((Class<? extends Model>) type);
        }
        List<TypeSerializer> serializers = new ArrayList<>();
        try {
            for (Class<?> type : loadClasses(context, metaData.getString("AA_SERIALIZERS"))) {
                serializers.add((TypeSerializer) type.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a serializer of AA_SERIALIZERS", e);
        }

        Cache.initialize(context.getApplicationContext(), dbName, dbVersion, models, serializers);
    }

    private static List<Class<?>> loadClasses(Context context, String names) {
        List<Class<?>> classes = new ArrayList<>();
        if (names == null) {
            return classes;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                classes.add(Class.forName(name, false, context.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class listed in the manifest meta-data not found: " + name, e);
            }
        }
        return classes;
    }

    /**
     * Closes the database; initialize must run again before the next use.
     */
    public static void dispose() {
        Cache.dispose();
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * Loaded rows are never kept in memory here (every load and query reads the database), so
     * there is no row cache to drop.
     */
    public static void clearCache() {
    }
}
