package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): an UPDATE. set takes the SET list
 * (for example "inviato = 1, data_invio = ?"); where conditions join with AND, each in
 * parentheses. Arguments bind in order, SET ones first, converted as in From.
 */
public final class Update {

    private final Class<? extends Model> mType;
    private String mSet;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mSetArguments = new ArrayList<>();
    private final List<Object> mWhereArguments = new ArrayList<>();

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mSetArguments.clear();
        for (Object arg : args) {
            mSetArguments.add(From.toSqlValue(arg));
        }
        return this;
    }

    public Update where(String where, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(where).append(')');
        for (Object arg : args) {
            mWhereArguments.add(From.toSqlValue(arg));
        }
        return this;
    }

    public String toSql() {
        String sql = "UPDATE " + Cache.getTableInfo(mType).getTableName() + " SET " + mSet;
        return mWhere.length() > 0 ? sql + " WHERE " + mWhere : sql;
    }

    public void execute() {
        List<Object> args = new ArrayList<>(mSetArguments);
        args.addAll(mWhereArguments);
        ActiveAndroid.getDatabase().execSQL(toSql(), args.toArray());
    }
}
