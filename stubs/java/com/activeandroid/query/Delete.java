// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): starts a
// DELETE on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
