// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): base class of
// a table row. Its @Column fields are saved to and loaded from the columns of the same name; the
// row id is kept in the column "Id".
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row the first time, and updates it by id after that. Returns the id.
     */
    public final Long save() {
        ActiveAndroid.TableInfo info = ActiveAndroid.tableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.fields) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Unlike the library, save sends no change notification for the table's URI to content
        // observers.
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(info.name, null, values);
        } else {
            ActiveAndroid.getDatabase().update(info.name, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.TableInfo info = ActiveAndroid.tableInfo(getClass());
        ActiveAndroid.getDatabase().delete(info.name, "Id = ?", new String[]{String.valueOf(mId)});
    }

    /**
     * Each load fills a new object; the library keeps loaded entities in a cache and returns the
     * same instance for the same row id.
     */
    final void load(ActiveAndroid.TableInfo info, Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : info.fields) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(this, null);
                }
            } else if (type == String.class) {
                field.set(this, cursor.getString(index));
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (type == double.class || type == Double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(index));
            } else if (type == Date.class) {
                field.set(this, new Date(cursor.getLong(index)));
            }
        }
    }
}
