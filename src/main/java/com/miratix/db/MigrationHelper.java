package com.miratix.db;

import android.database.Cursor;
import android.util.Log;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the rows of the given DAOs' tables across a schema change: each existing table is copied
 * into a temp table, all tables are dropped and recreated through the listener, then the columns
 * found in both the temp and the new table are copied back and the temp tables dropped. Tables
 * not given lose their rows.
 */
public final class MigrationHelper {
    private static final String TAG = "MigrationHelper";
    private static final String TEMP_SUFFIX = "_TEMP";

    private MigrationHelper() {
    }

    /**
     * Called between backing up and restoring; it must drop and then create every table of the
     * schema.
     */
    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            tables.add(new DaoConfig(db, daoClass).tablename);
        }

        List<String> backedUp = new ArrayList<>();
        for (String table : tables) {
            if (tableExists(db, table)) {
                String temp = table + TEMP_SUFFIX;
                db.execSQL("DROP TABLE IF EXISTS " + quote(temp));
                db.execSQL("CREATE TABLE " + quote(temp) + " AS SELECT * FROM " + quote(table));
                backedUp.add(table);
            }
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);

        for (String table : backedUp) {
            String temp = table + TEMP_SUFFIX;
            List<String> common = columns(db, table);
            common.retainAll(columns(db, temp));
            if (!common.isEmpty()) {
                StringBuilder cols = new StringBuilder();
                for (String column : common) {
                    if (cols.length() > 0) {
                        cols.append(',');
                    }
                    cols.append(quote(column));
                }
                db.execSQL("INSERT INTO " + quote(table) + " (" + cols + ") SELECT " + cols
                        + " FROM " + quote(temp));
            }
            db.execSQL("DROP TABLE " + quote(temp));
            Log.i(TAG, "restored " + table + " columns " + common);
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Column names of a table in their declared order.
     */
    private static List<String> columns(Database db, String table) {
        List<String> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Quotes an SQL identifier (a table or column name), doubling any quote inside it.
     */
    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
