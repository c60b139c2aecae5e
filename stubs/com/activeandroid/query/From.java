package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the ActiveAndroid ORM (no registry serves it): the FROM part of a SELECT or DELETE
 * and the clauses after it.
 *
 * Each where/and joins its condition to the earlier ones with AND, and or with OR; every condition
 * is put in parentheses, so an OR inside one stays inside it. orderBy, groupBy, limit and offset
 * replace an earlier value and always land in SQL order, whatever the call order. Arguments bind
 * the '?' in call order (join conditions first): a Boolean as 1/0, a Date or Calendar as epoch
 * milliseconds, a Model as its id, anything else as its text (a SELECT cannot take a null).
 */
public final class From {

    private final Class<? extends Model> mType;
    private final Select mSelect;
    private String mAlias;
    private final List<Join> mJoins = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;
    private final List<Object> mJoinArguments = new ArrayList<>();
    private final List<Object> mWhereArguments = new ArrayList<>();

    /**
     * select is null for a DELETE.
     */
    From(Class<? extends Model> table, Select select) {
        mType = table;
        mSelect = select;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return addJoin(table, "JOIN");
    }

    public Join leftJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT JOIN");
    }

    private Join addJoin(Class<? extends Model> table, String kind) {
        Join join = new Join(this, table, kind);
        mJoins.add(join);
        return join;
    }

    void addJoinArguments(Object[] args) {
        Collections.addAll(mJoinArguments, args);
    }

    public From where(String clause, Object... args) {
        return addCondition("AND", clause, args);
    }

    public From and(String clause, Object... args) {
        return addCondition("AND", clause, args);
    }

    public From or(String clause, Object... args) {
        return addCondition("OR", clause, args);
    }

    private From addCondition(String operator, String clause, Object[] args) {
        if (mWhere.length() > 0) {
            mWhere.append(' ').append(operator).append(' ');
        }
        mWhere.append('(').append(clause).append(')');
        Collections.addAll(mWhereArguments, args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    public String toSql() {
        return toSql(mLimit);
    }

    private String toSql(String limit) {
        String table = Cache.getTableInfo(mType).getTableName();
        StringBuilder sql = new StringBuilder();
        if (mSelect != null) {
            sql.append(mSelect.toSql(mAlias != null ? mAlias : table, !mJoins.isEmpty()));
        } else {
            sql.append("DELETE ");
        }
        sql.append("FROM ").append(table).append(' ');
        if (mAlias != null) {
            sql.append("AS ").append(mAlias).append(' ');
        }
        for (Join join : mJoins) {
            sql.append(join.toSql());
        }
        if (mWhere.length() > 0) {
            sql.append("WHERE ").append(mWhere).append(' ');
        }
        if (mGroupBy != null) {
            sql.append("GROUP BY ").append(mGroupBy).append(' ');
        }
        if (mOrderBy != null) {
            sql.append("ORDER BY ").append(mOrderBy).append(' ');
        }
        if (limit != null) {
            sql.append("LIMIT ").append(limit).append(' ');
        }
        if (mOffset != null) {
            // SQLite accepts OFFSET only after a LIMIT; -1 means no limit.
            sql.append(limit == null ? "LIMIT -1 " : "").append("OFFSET ").append(mOffset).append(' ');
        }
        return sql.toString().trim();
    }

    public String[] getArguments() {
        List<Object> all = new ArrayList<>(mJoinArguments);
        all.addAll(mWhereArguments);
        String[] args = new String[all.size()];
        for (int i = 0; i < args.length; i++) {
            Object value = toSqlValue(all.get(i));
            // SQLite cannot bind NULL through a text argument: Android refuses a null here.
            args[i] = value == null ? null : value.toString();
        }
        return args;
    }

    static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /**
     * The rows of a SELECT; a DELETE deletes its rows and returns null.
     */
    public <T extends Model> List<T> execute() {
        if (mSelect == null) {
            List<Object> args = new ArrayList<>();
            for (Object arg : mWhereArguments) {
                args.add(toSqlValue(arg));
            }
            ActiveAndroid.getDatabase().execSQL(toSql(), args.toArray());
            return null;
        }
        return query(toSql());
    }

    /**
     * The first row of a SELECT, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = query(toSql("1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The number of rows the SELECT returns.
     */
    public int count() {
        return queryInt("SELECT COUNT(*) FROM (" + toSql() + ")");
    }

    public boolean exists() {
        return queryInt("SELECT EXISTS (" + toSql() + ")") != 0;
    }

    private <T extends Model> List<T> query(String sql) {
        requireSelect();
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, getArguments());
        try {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T row = (T) mType.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + mType.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private int queryInt(String sql) {
        requireSelect();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, getArguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void requireSelect() {
        if (mSelect == null) {
            throw new IllegalStateException("Only a SELECT returns rows");
        }
    }
}
