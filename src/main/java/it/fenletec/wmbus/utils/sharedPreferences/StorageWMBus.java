/*
 * Typed key-value store contract: each get overload takes a default of the type to read, each set
 * overload writes that type, plus contains, remove and clear.
 */
package it.fenletec.wmbus.utils.sharedPreferences;

public abstract interface StorageWMBus {
    void clear();

    boolean contains(String key);

    Boolean get(String key, Boolean defaultValue);

    Integer get(String key, Integer defaultValue);

    Long get(String key, Long defaultValue);

    String get(String key, String defaultValue);

    void remove(String key);

    void set(String key, Boolean valueToSave);

    void set(String key, Integer valueToSave);

    void set(String key, Long valueToSave);

    void set(String key, String valueToSave);
}
