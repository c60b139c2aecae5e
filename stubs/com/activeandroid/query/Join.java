package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): one JOIN of a From.
 */
public final class Join {

    private final From mFrom;
    private final Class<? extends Model> mType;
    private final String mKind;
    private String mAlias;
    private String mOn;

    Join(From from, Class<? extends Model> table, String kind) {
        mFrom = from;
        mType = table;
        mKind = kind;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    /**
     * The arguments bind the '?' of the condition; they come before those of WHERE.
     */
    public From on(String on, Object... args) {
        mOn = on;
        mFrom.addJoinArguments(args);
        return mFrom;
    }

    String toSql() {
        StringBuilder sql = new StringBuilder(mKind).append(' ')
                .append(Cache.getTableInfo(mType).getTableName()).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        if (mOn != null) {
            sql.append("ON ").append(mOn).append(' ');
        }
        return sql.toString();
    }
}
