/*
 * Builds a database with an older schema by hand, under the common database's file name, and runs
 * the open helper's upgrade from version 1 to 2. It then reads the result through greenDAO. The
 * ACCOUNT rows keep their ids and values, and the new EXPIRE_TIME column is null. The cache table
 * comes back empty, and no table whose name ends in TEMP is left.
 */
package com.miratix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.miratix.AppTestSupport;
import com.miratix.dao.DaoMaster;
import com.miratix.dao.DaoSession;
import com.miratix.entity.Account;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest extends AppTestSupport {

    @Test
    public void aVersionChangeKeepsTheAccountRowsAndRebuildsTheOtherTables() {
        Context app = RuntimeEnvironment.getApplication();
        // a database of an older schema: ACCOUNT without EXPIRE_TIME, and a cached answer
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("HC-common.db"), null);
        // Dropping first makes the hand-made tables replace any that already exist in this file.
        db.execSQL("DROP TABLE IF EXISTS ACCOUNT");
        db.execSQL("DROP TABLE IF EXISTS SIMPLE_RSP_STR_CACHE");
        db.execSQL("CREATE TABLE ACCOUNT (_id INTEGER PRIMARY KEY, USER_ID TEXT, NICKNAME TEXT, TOKEN TEXT)");
        // Ids 5 and 9 are not consecutive, so reading id 5 back shows the ids were copied rather
        // than renumbered.
        db.execSQL("INSERT INTO ACCOUNT VALUES (?, ?, ?, ?)", new Object[]{5, "u1", "Ann", "t1"});
        db.execSQL("INSERT INTO ACCOUNT VALUES (?, ?, ?, ?)", new Object[]{9, "u2", "Bo", "t2"});
        db.execSQL("CREATE TABLE SIMPLE_RSP_STR_CACHE (_id INTEGER PRIMARY KEY, PLATFORMS_RSP TEXT)");
        db.execSQL("INSERT INTO SIMPLE_RSP_STR_CACHE VALUES (?, ?)", new Object[]{1, "old"});

        // onUpgrade is called directly on the same connection that the checks read, so no version
        // bookkeeping in the file is involved.
        new AppDbOpenHelper(app, "HC-common.db").onUpgrade(new StandardDatabase(db), 1, 2);

        DaoSession session = new DaoMaster(db).newSession();
        List<Account> accounts = session.getAccountDao().loadAll();
        assertEquals(2, accounts.size());
        assertEquals(Long.valueOf(5), accounts.get(0).id);
        assertEquals("u1", accounts.get(0).userId);
        assertEquals("Ann", accounts.get(0).nickname);
        assertEquals("t1", accounts.get(0).token);
        assertNull(accounts.get(0).expireTime);
        assertEquals("Bo", accounts.get(1).nickname);
        // The cached "old" answer is not carried over; the table is recreated empty.
        assertEquals(0, session.getSimpleRspStrCacheDao().count());
        assertEquals(0, DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE name LIKE ?", new String[]{"%TEMP"}));
        // the new schema takes the new column
        session.getAccountDao().insert(new Account(null, "u3", "Cy", "t3", "2030-01-01"));
        assertEquals("2030-01-01", session.getAccountDao().loadAll().get(2).expireTime);
    }
}
