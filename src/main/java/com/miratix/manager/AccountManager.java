/*
 * Process-wide singleton managing the signed-in account. Login state lives in AppSp as uid and
 * token, and profile rows live in the greenDAO Account table keyed by userId. saveAct writes both
 * stores, logout blanks the uid and token, and isLoginedStatus reads them back. Preloaded account
 * detail, card info and the follow-apply count are kept only in memory on the singleton.
 */
package com.miratix.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miratix.base.BaseApplication;
import com.miratix.dao.AccountDao;
import com.miratix.dao.DaoSession;
import com.miratix.entity.Account;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.CardBaseInfoRsp;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.ui.EntryActivity;

import java.util.List;

public class AccountManager {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls build exactly one
     * instance.
     */
    private static AccountManager instance;

    /**
     * In-memory cache only; it is lost when the process dies and is never persisted.
     */
    private List<CardBaseInfoRsp> preloadCardBaseInfo;

    private Context context;
    private AppSp sp;
    /**
     * Reset to null on logout so a later session cannot read the previous account's detail.
     */
    private AccountDetailRsp preloadAccountDetail;
    /**
     * Not persisted; a fresh process starts at 0 until setFollowApplyCount is called.
     */
    private int followApplyCount;

    /**
     * Resolves the application instance and AppSp once; every later method uses these two fields.
     */
    private AccountManager() {
        context = BaseApplication.getInstance();
        sp = AppSp.getInstance(context);
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Static shortcut that reads the uid straight from preferences without creating the manager;
     * it is "" when no one is signed in.
     */
    public static String getCurrentAccountUid() {
        return AppSp.getInstance(BaseApplication.getInstance()).getUid();
    }

    /**
     * Looks up the Account row whose userId equals the stored uid; may yield null when no row
     * matches.
     */
    public Account getCurrentAccount() {
        String userId = sp.getUid();
        DaoSession daoSession = GreenDaoManager.getInstance().getCommonDbSession();
        return daoSession.getAccountDao().queryBuilder()
                .where(AccountDao.Properties.UserId.eq(userId)).unique();
    }

    /**
     * 登陆状态判断
     */
    public static boolean isLoginedStatus() {
        // Both values must be non-empty, for example uid "u1" with token "" gives false, which is
        // the state logout leaves behind.
        AppSp appSp = AppSp.getInstance(BaseApplication.getInstance());
        return !TextUtils.isEmpty(appSp.getUid()) && !TextUtils.isEmpty(appSp.getToken());
    }

    public int getFollowApplyCount() {
        return followApplyCount;
    }

    /**
     * The caller supplies the count; nothing here fetches it.
     */
    public void setFollowApplyCount(int followApplyCount) {
        this.followApplyCount = followApplyCount;
    }

    /**
     * The uid and token are written to preferences first, then the database row is created or
     * refreshed from the same response.
     */
    public void saveAct(LoginRsp rsp) {
        sp.setUid(rsp.userId);
        sp.setToken(rsp.token);
        updateAccountBaseInfo(rsp);
    }

    /**
     * Upsert keyed by userId: inserts when no row matches, otherwise updates with the passed
     * entity as given.
     */
    public void updateCurrentAccount(Account account) {
        DaoSession daoSession = GreenDaoManager.getInstance().getCommonDbSession();
        AccountDao accountDao = daoSession.getAccountDao();
        Account accountDb = daoSession.getAccountDao().queryBuilder()
                .where(AccountDao.Properties.UserId.eq(account.userId)).unique();
        if (accountDb == null) {
            accountDao.insert(account);
        } else {
            accountDao.update(account);
        }
    }

    /**
     * Loads any existing row first, so fields other than the four set below keep their stored
     * values on update.
     */
    private void updateAccountBaseInfo(LoginRsp rsp) {
        DaoSession daoSession = GreenDaoManager.getInstance().getCommonDbSession();
        AccountDao accountDao = daoSession.getAccountDao();
        Account account = daoSession.getAccountDao().queryBuilder()
                .where(AccountDao.Properties.UserId.eq(rsp.userId)).unique();
        // Tracks whether the row came from the database so the right write, insert or update, is
        // chosen at the end.
        boolean accountExist = true;
        if (account == null) {
            account = new Account();
            accountExist = false;
        }
        account.setUserId(rsp.userId);
        account.setNickname(rsp.nickname);
        account.setToken(rsp.token);
        account.setExpireTime(rsp.expireTime);
        if (accountExist) {
            accountDao.update(account);
        } else {
            accountDao.insert(account);
        }
    }

    /**
     * Blanks uid and token to "" instead of removing them, which is enough for isLoginedStatus to
     * report logged out; the Account database row is kept.
     */
    public void logout(boolean withPage) {
        preloadAccountDetail = null;
        sp.setUid("");
        sp.setToken("");
        // With withPage false the caller stays on screen and handles navigation itself.
        if (withPage) {
            Intent i = new Intent(context, EntryActivity.class);
            // NEW_TASK together with CLEAR_TASK starts EntryActivity in a fresh task and drops the
            // existing activities, so Back cannot return to signed-in screens.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Two-outcome callback for login flows: exactly one of the methods is meant to signal the
     * result.
     */
    public interface LoginResultCallback {
        void onSuccessful();

        void onFailed();
    }

    /**
     * Stores the reference as given; pass null to clear it.
     */
    public void setPreloadAccountDetail(AccountDetailRsp preloadAccountDetail) {
        this.preloadAccountDetail = preloadAccountDetail;
    }

    public AccountDetailRsp getPreloadAccountDetail() {
        return preloadAccountDetail;
    }

    public List<CardBaseInfoRsp> getPreloadCardBaseInfo() {
        return preloadCardBaseInfo;
    }

    public void setPreloadCardBaseInfo(List<CardBaseInfoRsp> preloadCardBaseInfo) {
        this.preloadCardBaseInfo = preloadCardBaseInfo;
    }
}
