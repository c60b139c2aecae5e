package com.activeandroid.util;

import com.activeandroid.Model;

/**
 * Stand-in for the ActiveAndroid ORM's reflection helpers (no registry serves it).
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * True for Model and its subclasses: a column of such a type stores the referenced row id.
     */
    public static boolean isModel(Class<?> type) {
        return isSubclassOf(type, Model.class);
    }

    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        return type != null && superClass.isAssignableFrom(type);
    }
}
