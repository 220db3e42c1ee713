package com.miratix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.miratix.AppTestSupport;
import com.miratix.dao.AccountDao;
import com.miratix.entity.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppSp's file, keys and defaults; GreenDaoManager's database per user. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest extends AppTestSupport {

    @Test
    public void appSpDefaultsAndTheKeysItUses() {
        Context app = RuntimeEnvironment.getApplication();
        AppSp sp = AppSp.getInstance(app);
        assertEquals("", sp.getUid());
        assertEquals("", sp.getToken());
        assertEquals("", sp.getSocialDomain());
        assertFalse(sp.getIsGuided());
        assertFalse(sp.isActivationNeverPrompt());
        assertFalse(sp.isReadingCheeseNeverPrompt());

        // what an earlier run stored is read back
        SharedPreferences file = app.getSharedPreferences("HeyCheeseSp", Context.MODE_PRIVATE);
        file.edit().putString("uid", "7").putString("token", "tk").putString("social_domain", "https://s/")
                .putBoolean("guided", true).putBoolean("activation_never_prompt", true)
                .putBoolean("reading_cheese_never_prompt", true).putString("app_uuid", "ab12").commit();
        assertEquals("7", sp.getUid());
        assertEquals("tk", sp.getToken());
        assertEquals("https://s/", sp.getSocialDomain());
        assertTrue(sp.getIsGuided());
        assertTrue(sp.isActivationNeverPrompt());
        assertTrue(sp.isReadingCheeseNeverPrompt());
        assertEquals("ab12", sp.getAppUUID());

        // and what it stores goes under the same keys
        sp.setUid("8");
        sp.setToken("tk2");
        sp.setSocialDomain("https://t/");
        sp.setIsGuided(false);
        sp.setActivationNeverPrompt(false);
        sp.setReadingCheeseNeverPrompt(false);
        sp.setAppUUID("cd34");
        assertEquals("8", file.getString("uid", null));
        assertEquals("tk2", file.getString("token", null));
        assertEquals("https://t/", file.getString("social_domain", null));
        assertFalse(file.getBoolean("guided", true));
        assertFalse(file.getBoolean("activation_never_prompt", true));
        assertFalse(file.getBoolean("reading_cheese_never_prompt", true));
        assertEquals("cd34", file.getString("app_uuid", null));
    }

    @Test
    public void eachUserHasItsOwnDatabase() {
        Context app = RuntimeEnvironment.getApplication();
        AppSp sp = AppSp.getInstance(app);
        GreenDaoManager manager = GreenDaoManager.getInstance();
        sp.setUid("101");
        manager.getUserDbSession().getAccountDao().insert(new Account(null, "101", "Ann", "t", null));
        sp.setUid("202");
        assertEquals(0, manager.getUserDbSession().getAccountDao().count());
        manager.getUserDbSession().getAccountDao().insert(new Account(null, "202", "Bo", "t", null));
        sp.setUid("101");
        AccountDao ann = manager.getUserDbSession().getAccountDao();
        assertEquals(1, ann.count());
        assertEquals("Ann", ann.loadAll().get(0).nickname);
        assertTrue(app.getDatabasePath("HC-101.db").exists());
        assertTrue(app.getDatabasePath("HC-202.db").exists());
        assertEquals(0, manager.getCommonDbSession().getAccountDao().count());
    }
}
