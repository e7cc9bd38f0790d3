/*
 * Builds the per-session DAO for the cache table. It clones the master's shared DaoConfig so that
 * this session gets its own identity scope, then creates VsCacheEntityDao on that copy and
 * registers it for VsCacheEntity.class so that generic session calls reach it.
 */
package com.valletix.student.cache;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class CacheDaoSession extends AbstractDaoSession {

    private final DaoConfig vsCacheEntityDaoConfig;

    private final VsCacheEntityDao vsCacheEntityDao;

    public CacheDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache apart; setting the scope on the shared
        // config itself would change it for every session built from the same master.
        vsCacheEntityDaoConfig = daoConfigMap.get(VsCacheEntityDao.class).clone();
        vsCacheEntityDaoConfig.initIdentityScope(type);

        vsCacheEntityDao = new VsCacheEntityDao(vsCacheEntityDaoConfig, this);

        registerDao(VsCacheEntity.class, vsCacheEntityDao);
    }
    
    public VsCacheEntityDao getVsCacheEntityDao() {
        return vsCacheEntityDao;
    }

}
