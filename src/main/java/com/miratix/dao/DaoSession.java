/*
 * Builds one AccountDao and one SimpleRspStrCacheDao for a session from the config map DaoMaster
 * passes in, and hands them out through getters. Each config is cloned and given its identity
 * scope before its DAO is constructed, so the DAO uses this session's scope.
 */
package com.miratix.dao;

import com.miratix.entity.Account;
import com.miratix.entity.SimpleRspStrCache;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session over one database, holding one DAO per entity, in the form greenDAO's generator gives.
 * Each session clones the master's DaoConfigs, so it has its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig accountDaoConfig;
    private final DaoConfig simpleRspStrCacheDaoConfig;

    private final AccountDao accountDao;
    private final SimpleRspStrCacheDao simpleRspStrCacheDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold AccountDao.class, or get returns null and clone throws; DaoMaster's
        // constructor registers both DAO classes.
        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        simpleRspStrCacheDaoConfig = daoConfigMap.get(SimpleRspStrCacheDao.class).clone();
        simpleRspStrCacheDaoConfig.initIdentityScope(type);

        accountDao = new AccountDao(accountDaoConfig, this);
        simpleRspStrCacheDao = new SimpleRspStrCacheDao(simpleRspStrCacheDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic calls on an entity object
        // reach the right DAO.
        registerDao(Account.class, accountDao);
        registerDao(SimpleRspStrCache.class, simpleRspStrCacheDao);
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public SimpleRspStrCacheDao getSimpleRspStrCacheDao() {
        return simpleRspStrCacheDao;
    }
}
