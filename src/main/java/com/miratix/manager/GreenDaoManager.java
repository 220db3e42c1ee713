/*
 * Hands out greenDAO sessions for two SQLite databases: a common one shared by all accounts and
 * one for the signed-in account. Each session getter first calls updateMaster, which opens the
 * needed database on first use. For the user database, updateMaster also reopens it whenever the
 * current account uid differs from the one it was opened for. The singleton and the synchronized
 * updateMaster keep the masters and mUid consistent across threads.
 */
package com.miratix.manager;

import android.text.TextUtils;

import com.miratix.base.BaseApplication;
import com.miratix.dao.DaoMaster;
import com.miratix.dao.DaoSession;
import com.miratix.db.AppDbOpenHelper;

public class GreenDaoManager
{
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile GreenDaoManager mInstance;
    private DaoMaster mDaoMasterCommon;
    private DaoMaster mDaoMasterUser;

    /**
     * Uid of the account whose user database is open; updateMaster compares it with the current
     * account.
     */
    private String mUid;

    private GreenDaoManager()
    {
    }

    public static GreenDaoManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (GreenDaoManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new GreenDaoManager();
                }
            }
        }
        return mInstance;
    }

    // database selector for updateMaster: 1 common, 2 user
    private static final int WHICH_COMMON_DB = 1;
    private static final int WHICH_USER_DB = 2;

    /**
     * Synchronized so that two threads cannot both open the same database file or race on mUid.
     */
    private synchronized void updateMaster(int which)
    {
        switch (which)
        {
            case WHICH_COMMON_DB:
            {
                if (mDaoMasterCommon == null)
                {
                    AppDbOpenHelper helper = new AppDbOpenHelper(BaseApplication.getInstance(),
                            "HC" + "-common" + ".db");

                    mDaoMasterCommon = new DaoMaster(helper.getWritableDatabase());
                }
            }
            break;
            case WHICH_USER_DB:
            {
                String uid = AccountManager.getCurrentAccountUid();
                // Compares the uid's text; another account closes the database of the last one
                // and opens its own. The file name holds the uid, e.g. "HC-42.db".
                if (!TextUtils.equals(mUid, uid) || mDaoMasterUser == null)
                {
                    if (mDaoMasterUser != null)
                    {
                        mDaoMasterUser.getDatabase().close();
                    }
                    mUid = uid;
                    AppDbOpenHelper helper = new AppDbOpenHelper(BaseApplication.getInstance(),
                            "HC" + "-" + mUid + ".db");

                    mDaoMasterUser = new DaoMaster(helper.getWritableDatabase());
                }
            }
            break;
        }
    }

    /**
     * Calls updateMaster first, so a session taken after an account switch points at the new
     * account's file.
     */
    public DaoSession getUserDbSession()
    {
        updateMaster(WHICH_USER_DB);
        return mDaoMasterUser.newSession();
    }

    public DaoSession getCommonDbSession()
    {
        updateMaster(WHICH_COMMON_DB);
        return mDaoMasterCommon.newSession();
    }
}
