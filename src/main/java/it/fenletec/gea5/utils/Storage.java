package it.fenletec.gea5.utils;

import it.fenletec.wmbus.utils.sharedPreferences.StorageWMBus;

/**
 * Typed key-value storage of the app. It is the same contract as the wM-Bus module's StorageWMBus,
 * so it extends it and adds nothing: one storage can stand for the other.
 */
public interface Storage extends StorageWMBus {
}
