// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): opens the
// SQLite database, creates each model's table from its @Column fields and turns query rows into
// model objects.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> sTables = new ConcurrentHashMap<>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    /**
     * The first configuration given for an application is the one used; later calls for the same
     * application are ignored. Another application instance (as in each test) opens its own.
     */
    public static synchronized void initialize(Configuration configuration) {
        Context application = configuration.context.getApplicationContext();
        if (sDatabase != null && sContext == application) {
            return;
        }
        if (sDatabase != null) {
            sDatabase.close();
        }
        sContext = application;
        sTables.clear();
        sDatabase = application.openOrCreateDatabase(configuration.databaseName, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> modelClass : configuration.modelClasses) {
            tableInfo(modelClass);
        }
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * Creates the table on the first use of the class. No lock is held while SQL runs: a thread
     * in a transaction holds the database's connection, and another thread waiting for it must
     * not hold what the first one needs next.
     */
    public static String getTableName(Class<? extends Model> type) {
        return tableInfo(type).name;
    }

    static TableInfo tableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                    .append(info.name).append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : info.fields) {
                sql.append(", \"").append(field.getAnnotation(Column.class).name()).append("\" ")
                        .append(sqlType(field.getType()));
            }
            sDatabase.execSQL(sql.append(")").toString());
            sTables.put(type, info);
        }
        return info;
    }

    /**
     * Reads every row of the cursor into objects of the type and closes the cursor.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> load(Class<? extends Model> type, Cursor cursor) {
        TableInfo info = tableInfo(type);
        List<T> entities = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model entity = constructor.newInstance();
                entity.load(info, cursor);
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    /**
     * The table name and the @Column fields of a model class and its model superclasses.
     */
    static final class TableInfo {
        final String name;
        final List<Field> fields = new ArrayList<>();

        TableInfo(Class<? extends Model> type) {
            name = type.getAnnotation(Table.class).name();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
        }
    }
}
