package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): start of a SELECT. With no columns
 * every column of the FROM table is read (only that table's, when the query joins others).
 */
public final class Select {

    private final String[] mColumns;

    public Select(String... columns) {
        mColumns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    String toSql(String tableOrAlias, boolean hasJoins) {
        if (mColumns.length > 0) {
            return "SELECT " + TextUtils.join(", ", mColumns) + " ";
        }
        return hasJoins ? "SELECT " + tableOrAlias + ".* " : "SELECT * ";
    }
}
