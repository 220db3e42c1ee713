/*
 * Checks that AccountManager.saveAct keeps one account row per user id in the common database,
 * updating a returning user's row instead of adding another. It also checks that the last saved
 * log-in becomes the current account, with its token stored in AppSp.
 */
package com.miratix.manager;

import static org.junit.Assert.assertEquals;

import com.miratix.AppTestSupport;
import com.miratix.entity.Account;
import com.miratix.entity.rsp.LoginRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends AppTestSupport {

    private static LoginRsp login(String userId, String nickname, String token) {
        LoginRsp rsp = new LoginRsp();
        rsp.userId = userId;
        rsp.nickname = nickname;
        rsp.token = token;
        // A fixed expiry value; the test asserts nothing about it.
        rsp.expireTime = "1700000000000";
        return rsp;
    }

    @Test
    public void saveActInsertsARowPerUserAndUpdatesItOnTheNextLogIn() {
        AccountManager manager = AccountManager.getInstance();
        manager.saveAct(login("u1", "Lee", "t1"));
        manager.saveAct(login("u2", "Max", "t2"));
        manager.saveAct(login("u1", "Lee2", "t3"));

        List<Account> rows = GreenDaoManager.getInstance().getCommonDbSession().getAccountDao().loadAll();
        // Three saves for two user ids: u1's second log-in replaces the nickname and token in its
        // existing row, so two rows remain.
        assertEquals(2, rows.size());
        Account current = manager.getCurrentAccount();
        assertEquals("u1", current.userId);
        assertEquals("Lee2", current.nickname);
        assertEquals("t3", current.token);
        assertEquals("t3", AppSp.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }
}
