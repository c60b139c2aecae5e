/*
 * Implements the Storage key-value interface on an encrypted SharedPreferences file, with AES-256
 * SIV for key names and AES-256 GCM for values under the app's default master key. One editor is
 * created per instance and reused by every setter, and each write ends in apply, which saves
 * asynchronously. A static helper copies a plain preferences file into an encrypted one named with
 * a "_crypt" suffix, then empties the plain file.
 */
package it.fenletec.gea5.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesStorage implements Storage {
    private SharedPreferences encryptedSharedPreferences;
    /**
     * Shared by all setters of this instance and by cryptOldShared for the types Storage has no
     * setter for.
     */
    private SharedPreferences.Editor editor;


    /**
     * If the key or the store cannot be created, an IllegalStateException is thrown carrying the
     * cause.
     */
    public SharedPreferencesStorage(Context context, String sharedName) {
        try {
            // The default alias names one keystore key, so every instance and every file name uses
            // the same master key.
            MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            // sharedName is the file name, so two instances built with the same name read and
            // write the same data.
            this.encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    sharedName,
                    masterKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            this.editor = encryptedSharedPreferences.edit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Encrypted preferences could not be created", e);
        }
    }


    @Override
    public String get(String key, String defaultValue) {
        return encryptedSharedPreferences.getString(key, defaultValue);
    }
    @Override
    public void set(String key, String value) {
        // Only this setter catches exceptions; the other setters let them propagate.
        try {
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e){e.printStackTrace();}
    }

    @Override
    public Boolean get(String key, Boolean defaultValue) {
        // The default is unboxed, so a null Boolean default throws NullPointerException; the
        // Integer and Long getters behave the same way. A key stored with another type makes the
        // typed getter throw ClassCastException.
        return encryptedSharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public void set(String key, Integer value) {
        // A null value throws on unboxing here and in the Boolean and Long setters. A null String
        // in set removes the key instead, as SharedPreferences does.
        editor.putInt(key, value);
        editor.apply();
    }

    @Override
    public Integer get(String key, Integer defaultValue) {
        return encryptedSharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public void set(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void remove(String key) {
        editor.remove(key);
        editor.apply();
    }

    @Override
    public void set(String key, Long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public Long get(String key, Long defaultValue) {
        return encryptedSharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public void clear() {
        // Removes every key in this one encrypted file; other preference files are untouched.
        editor.clear();
        editor.apply();
    }

    @Override
    public boolean contains(String key){
        return encryptedSharedPreferences.contains(key);
    }

    public static void cryptOldShared(Context context, String sharedName){
        // Accepts a name with or without ".xml", e.g. "settings.xml" and "settings" both read
        // "settings" and write to "settings_crypt".
        sharedName = sharedName.replace(".xml", "");
        SharedPreferences oldShared = context.getSharedPreferences(sharedName, 0);
        Map<String, ?> map = oldShared.getAll();
        // If encryption setup fails the constructor throws IllegalStateException before anything
        // is copied or cleared, so the old file keeps its data.
        SharedPreferencesStorage sharedPreferencesStorage = new SharedPreferencesStorage(context, sharedName + "_crypt");
        Iterator<? extends Map.Entry<String,?>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,?> mapEntry = iterator.next();

            // String, Integer, Boolean, Long, Float and string-set values are copied.
            Class mapValueClass = mapEntry.getValue().getClass();

            if (String.class.equals(mapValueClass)){
                sharedPreferencesStorage.set(mapEntry.getKey(), (String)mapEntry.getValue());
                Log.d("map values STRING", mapEntry.getKey() + ": " + mapEntry.getValue().toString());
            }
            else if (Integer.class.equals(mapValueClass)){
                sharedPreferencesStorage.set(mapEntry.getKey(), (Integer) mapEntry.getValue());
                Log.d("map values INTEGER", mapEntry.getKey() + ": " + mapEntry.getValue().toString());
            }
            else if (Boolean.class.equals(mapValueClass)){
                sharedPreferencesStorage.set(mapEntry.getKey(), (Boolean) mapEntry.getValue());
                Log.d("map values BOOLEAN", mapEntry.getKey() + ": " + mapEntry.getValue().toString());
            }
            else if (Long.class.equals(mapValueClass)){
                sharedPreferencesStorage.set(mapEntry.getKey(), (Long) mapEntry.getValue());
            }
            else if (Float.class.equals(mapValueClass)){
                // Storage has no Float or string-set setter, so these branches write through the
                // editor field, which this class can reach on another instance.
                sharedPreferencesStorage.editor.putFloat(mapEntry.getKey(), (Float) mapEntry.getValue());
                sharedPreferencesStorage.editor.apply();
            }
            else if (mapEntry.getValue() instanceof Set){
                // The cast is unchecked, but string sets are the only set type SharedPreferences
                // stores.
                sharedPreferencesStorage.editor.putStringSet(mapEntry.getKey(), (Set<String>) mapEntry.getValue());
                sharedPreferencesStorage.editor.apply();
            }
        }
        // Runs only after the loop has finished. If any copy throws, this line is never reached
        // and the plain file is left intact.
        oldShared.edit().clear().apply();

    }

}
