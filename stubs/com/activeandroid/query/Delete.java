package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): start of a DELETE; the rows go when
 * From.execute() runs.
 */
public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
