/*
 * Stand-in for the LitePal ORM, which no package registry here serves: a small working replacement over
 * Android's SQLite with only the calls this project makes. Each model class (a LitePalSupport subclass)
 * gets a table of its own, named after the class, with an "id" key and one column per instance field.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every call reaches SQLite through database(), which creates a model's table the first time that
 * class is used after initialize. columns() gives the same field list to table creation, save and
 * query, so all three agree on column names and order.
 */
public class LitePal {

    private static SQLiteOpenHelper helper;

    private static final Set<Class<?>> created = new HashSet<>();

    public static void initialize(Context context) {
        // The database name and version are fixed and nothing happens on create or upgrade, unlike
        // LitePal, which takes the name, version and model list from litepal.xml.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        synchronized (created) {
            created.clear();
        }
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, "id ASC", null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, "id ASC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> T findLast(Class<T> modelClass) {
        List<T> list = query(modelClass, "id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int delete(Class<?> modelClass, long id) {
        return database(modelClass).delete(modelClass.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
    }

    /** Inserts the model, or replaces its row when it has an id already; returns the row id. */
    public static long save(Object model) {
        try {
            ContentValues values = new ContentValues();
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                if (value != null) {
                    // Every non-null value is stored as its toString text, and SQLite's column
                    // affinity then converts it for INTEGER and REAL columns.
                    values.put(field.getName(), value.toString());
                }
            }
            Field id = idField(model.getClass());
            if (id.getLong(model) > 0) {
                values.put("id", id.getLong(model));
            }
            long rowId = database(model.getClass()).insertWithOnConflict(model.getClass().getSimpleName(),
                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId > 0) {
                id.setLong(model, rowId);
            }
            return rowId;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> query(Class<T> modelClass, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), null, null, null,
                null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                idField(modelClass).setLong(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    if (!cursor.isNull(index)) {
                        field.set(model, read(cursor, index, field.getType()));
                    }
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        return cursor.getString(index);
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == Integer.class || type == Long.class) return "INTEGER";
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return "REAL";
        return "TEXT";
    }

    private static SQLiteDatabase database(Class<?> modelClass) {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        synchronized (created) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table alone, so a field added to a
            // model later gets no column, whereas LitePal adds it when the version is raised.
            if (created.add(modelClass)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(modelClass.getSimpleName()).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(modelClass)) {
                    sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                }
                db.execSQL(sql.append(')').toString());
            }
        }
        return db;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                    && !field.getName().equals("id")) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> modelClass) throws NoSuchFieldException {
        Field id = modelClass.getDeclaredField("id");
        id.setAccessible(true);
        return id;
    }
}
