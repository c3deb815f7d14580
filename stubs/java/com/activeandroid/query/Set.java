// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): the SET and
// WHERE parts of an Update. Successive where calls are joined by AND; all values are bound as SQL
// parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();

    Set(Class<? extends Model> type, String set, Object... args) {
        this.type = type;
        this.set = set;
        for (Object arg : args) {
            arguments.add(arg);
        }
    }

    public Set where(String clause, Object... args) {
        From.and(where, arguments, clause, args);
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE \"" + ActiveAndroid.getTableName(type) + "\" SET " + set
                + (where.length() > 0 ? " WHERE " + where : ""), From.bindArguments(arguments));
    }
}
