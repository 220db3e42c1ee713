/*
 * Maps SimpleRspStrCache objects to the two-column SIMPLE_RSP_STR_CACHE table: an id key and
 * PLATFORMS_RSP, a text column. AbstractDao calls bindValues to fill insert or update statements,
 * readKey and readEntity to build keys and objects from cursor rows, and updateKeyAfterInsert to
 * store the new row id. Ordinal 0 is bind index 1 and cursor offset 0; ordinal 1 is bind index 2
 * and offset 1.
 */
package com.miratix.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.miratix.entity.SimpleRspStrCache;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SIMPLE_RSP_STR_CACHE", in the form greenDAO's generator gives for
 * {@link SimpleRspStrCache}.
 */
public class SimpleRspStrCacheDao extends AbstractDao<SimpleRspStrCache, Long> {

    /**
     * Must match the table name written into the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "SIMPLE_RSP_STR_CACHE";

    /**
     * Properties of entity SimpleRspStrCache. DaoConfig reads these static fields by reflection;
     * the ordinals are the column order of the table.
     */
    public static class Properties {
        /**
         * The only primary-key property, kept in _id, which SQLite assigns when an insert leaves
         * it NULL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Held as TEXT and read back as a String with no conversion.
         */
        public final static Property PlatformsRsp = new Property(1, String.class, "platformsRsp", false, "PLATFORMS_RSP");
    }

    public SimpleRspStrCacheDao(DaoConfig config) {
        super(config);
    }

    public SimpleRspStrCacheDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // true yields CREATE TABLE IF NOT EXISTS, so a repeated call does nothing; false makes
        // execSQL fail if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SIMPLE_RSP_STR_CACHE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PLATFORMS_RSP\" TEXT);"); // 1: platformsRsp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SIMPLE_RSP_STR_CACHE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SimpleRspStrCache entity) {
        // Clearing is needed because the statement is reused; a null platformsRsp skips its bind
        // and would otherwise keep the previous entity's string.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL so SQLite picks the row id on insert.
            stmt.bindLong(1, id);
        }

        String platformsRsp = entity.getPlatformsRsp();
        if (platformsRsp != null) {
            stmt.bindString(2, platformsRsp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SimpleRspStrCache entity) {
        // Same binding as the DatabaseStatement overload above; both must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String platformsRsp = entity.getPlatformsRsp();
        if (platformsRsp != null) {
            stmt.bindString(2, platformsRsp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first, since getLong would turn NULL into 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SimpleRspStrCache readEntity(Cursor cursor, int offset) {
        // Arguments follow the two-argument constructor: id at offset 0, then platformsRsp at
        // offset 1.
        SimpleRspStrCache entity = new SimpleRspStrCache(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // platformsRsp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SimpleRspStrCache entity, int offset) {
        // Overwrites both fields of an existing object from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlatformsRsp(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(SimpleRspStrCache entity, long rowId) {
        // The new row id goes into the entity, so later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SimpleRspStrCache entity) {
        // A null entity gives a null key rather than a NullPointerException.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SimpleRspStrCache entity) {
        // An entity with a null id counts as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows AbstractDao's update calls on this table.
        return true;
    }
}
