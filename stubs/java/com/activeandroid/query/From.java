// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): the table and
// conditions of a Select or Delete. Successive where calls are joined by AND, and their values are
// bound as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        and(where, arguments, clause, args);
        return this;
    }

    // Adds a condition, joined to those before it by AND, and its values.
    static void and(StringBuilder where, List<Object> arguments, String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg);
        }
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    /**
     * A Select returns the matching rows in table order; a Delete removes them and returns null.
     */
    public <T extends Model> List<T> execute() {
        String table = ActiveAndroid.getTableName(type);
        if (delete) {
            ActiveAndroid.getDatabase().execSQL("DELETE FROM \"" + table + "\"" + whereSql(),
                    bindArguments(arguments));
            return null;
        }
        return ActiveAndroid.load(type, ActiveAndroid.getDatabase().rawQuery(
                "SELECT * FROM \"" + table + "\"" + whereSql() + (limit != null ? " LIMIT " + limit : ""),
                queryArguments(arguments)));
    }

    /**
     * The first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String whereSql() {
        return where.length() > 0 ? " WHERE " + where : "";
    }

    static Object[] bindArguments(List<Object> args) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            values[i] = arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg;
        }
        return values;
    }

    static String[] queryArguments(List<Object> args) {
        Object[] values = bindArguments(args);
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i] == null ? null : values[i].toString();
        }
        return strings;
    }
}
