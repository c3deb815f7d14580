// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): starts a
// SELECT * query on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
