/*
 * Implements StorageWMBus over an encrypted Android shared preferences file, whose key names are
 * encrypted with AES256-SIV and values with AES256-GCM under the default master key. The
 * constructor builds the store and a single editor that every setter, remove and clear reuse, each
 * ending in an asynchronous apply. cryptOldShared migrates a plain preferences file into a new
 * encrypted one and then clears the plain file.
 */
package it.fenletec.wmbus.utils.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Map;
import java.util.Set;

public class SharedPreferencesStorageWMBus implements StorageWMBus {
    /**
     * Set once in the constructor; every getter reads through it.
     */
    private SharedPreferences encryptedSharedPreferences;
    /**
     * Shared by all writes and by cryptOldShared, which needs it for float and string-set values
     * the interface has no setter for.
     */
    private SharedPreferences.Editor editor;

    /**
     * If creation fails the error is printed and an IllegalStateException is thrown.
     */
    public SharedPreferencesStorageWMBus(Context context, String sharedName) {
        try {
            MasterKey masterKeyAlias = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            encryptedSharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(context,
                    sharedName,
                    masterKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            editor = encryptedSharedPreferences.edit();


        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String get(String key, String defaultValue) {
        // Returns defaultValue when the key is absent; a key holding another type makes the store
        // throw ClassCastException.
        return encryptedSharedPreferences.getString(key, defaultValue);

    }

    @Override
    public void set(String key, String value) {
        // Only this setter catches exceptions; the others let them propagate.
        try {
            editor.putString(key, value);
            // apply updates memory at once and writes to disk in the background, so a read right
            // after sees the new value.
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean get(String key, Boolean defaultValue) {
        return encryptedSharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public void set(String key, Integer value) {
        // putInt takes a primitive, so a null value throws NullPointerException on unboxing; the
        // same holds for the other boxed setters and for null defaults in the Integer, Boolean and
        // Long getters.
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
        // Clears every key in this encrypted file only.
        editor.clear();
        editor.apply();

    }

    @Override
    public boolean contains(String key) {
        return encryptedSharedPreferences.contains(key);
    }



    // Copies the String, Integer, Boolean, Long, Float and string-set entries of a plain shared preferences file
    // into an encrypted one named <name>_crypt, then clears the plain file.
    public static void cryptOldShared(Context context, String sharedName) {
        // Every .xml in the name is removed, so a file name or a bare preferences name both work.
        String sharedNameCorrect = sharedName.replace(".xml", "");
        SharedPreferences oldShared = context.getSharedPreferences(sharedNameCorrect, Context.MODE_PRIVATE);

        Map<String, ?> allEntries = oldShared.getAll();
        // Opening the target can throw IllegalStateException; that happens before the plain file
        // is cleared, so its data stays.
        SharedPreferencesStorageWMBus sharedPreferencesStorage = new SharedPreferencesStorageWMBus(context, sharedNameCorrect + "_crypt");
        // Dispatch is by exact value class, matching the types shared preferences can hold.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Every stored preference type is copied.
            if (String.class.equals(entry.getValue().getClass())) {
                sharedPreferencesStorage.set(entry.getKey(), (String) entry.getValue());
                Log.d("map values STRING", entry.getKey());
            } else if (Integer.class.equals(entry.getValue().getClass())) {
                sharedPreferencesStorage.set(entry.getKey(), (Integer) entry.getValue());
                Log.d("map values INTEGER", entry.getKey());

            } else if (Boolean.class.equals(entry.getValue().getClass())) {
                sharedPreferencesStorage.set(entry.getKey(), (Boolean) entry.getValue());
                Log.d("map values BOOLEAN", entry.getKey());

            } else if (Long.class.equals(entry.getValue().getClass())) {
                sharedPreferencesStorage.set(entry.getKey(), (Long) entry.getValue());
                Log.d("map values LONG", entry.getKey());

            } else if (Float.class.equals(entry.getValue().getClass())) {
                // Floats and string sets go straight through the editor because StorageWMBus has
                // no setter for them.
                sharedPreferencesStorage.editor.putFloat(entry.getKey(), (Float) entry.getValue());
                sharedPreferencesStorage.editor.apply();
                Log.d("map values FLOAT", entry.getKey());

            } else if (entry.getValue() instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> values = (Set<String>) entry.getValue();
                sharedPreferencesStorage.editor.putStringSet(entry.getKey(), values);
                sharedPreferencesStorage.editor.apply();
                Log.d("map values STRING_SET", entry.getKey());

            }


        }

        // Runs after every entry has been queued on the encrypted editor, so the plain file is
        // emptied last.
        oldShared.edit().clear().apply();
    }
}
