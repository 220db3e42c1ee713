/*
 * Checks that GreenDaoManager.getUserDbSession follows the uid stored in AppSp. Each uid gets its
 * own database file, HC-<uid>.db, rows written under one uid are not seen under another, and the
 * common database stays apart from both. A uid change takes effect on the next getUserDbSession
 * call, and that call is where the previous user's database is seen closed.
 */
package com.miratix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miratix.AppTestSupport;
import com.miratix.dao.AccountDao;
import com.miratix.entity.Account;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GreenDaoManager's database per user. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest extends AppTestSupport {

    @Test
    public void eachUserHasItsOwnDatabase() {
        Context app = RuntimeEnvironment.getApplication();
        AppSp sp = AppSp.getInstance(app);
        GreenDaoManager manager = GreenDaoManager.getInstance();
        sp.setUid("101");
        manager.getUserDbSession().getAccountDao().insert(new Account(null, "101", "Ann", "t", null));
        sp.setUid("202");
        // Uid 202 starts with an empty table, so Ann's insert went only into 101's database.
        assertEquals(0, manager.getUserDbSession().getAccountDao().count());
        manager.getUserDbSession().getAccountDao().insert(new Account(null, "202", "Bo", "t", null));
        sp.setUid("101");
        AccountDao ann = manager.getUserDbSession().getAccountDao();
        assertEquals(1, ann.count());
        // Back under 101, the one row is Ann's, untouched by Bo's insert.
        assertEquals("Ann", ann.loadAll().get(0).nickname);
        assertTrue(app.getDatabasePath("HC-101.db").exists());
        assertTrue(app.getDatabasePath("HC-202.db").exists());
        // Inserts into the user databases leave the common database's account table empty.
        assertEquals(0, manager.getCommonDbSession().getAccountDao().count());

        // the same uid in another String keeps its database open; another account closes it
        Database annDb = manager.getUserDbSession().getDatabase();
        // new String gives an equal but distinct uid; getting the same Database back shows the uid
        // is compared by value, not by identity.
        sp.setUid(new String("101"));
        assertSame(annDb, manager.getUserDbSession().getDatabase());
        sp.setUid("202");
        manager.getUserDbSession();
        // Opening 202's session closed 101's underlying SQLite database.
        assertFalse(((SQLiteDatabase) annDb.getRawDatabase()).isOpen());
    }
}
