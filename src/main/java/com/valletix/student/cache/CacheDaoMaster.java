/*
 * Defines the cache database's schema version and its one table, VS_CACHE_ENTITY, and creates
 * sessions over an open database. CacheOpenHelper opens the database at SCHEMA_VERSION and creates
 * the table on first open through createAllTables. The constructor registers VsCacheEntityDao,
 * which stores that DAO's config in daoConfigMap; each CacheDaoSession built here clones that
 * config.
 */
package com.valletix.student.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 10): knows all DAOs.
*/
public class CacheDaoMaster extends AbstractDaoMaster {
    /**
     * The open helper and the master both use this value; a stored database with a lower version
     * takes the helper's upgrade path instead of onCreate.
     */
    public static final int SCHEMA_VERSION = 10;

    /** A first time schema creation strategy also known as "update strategy". */
    public static abstract class CacheOpenHelper extends DatabaseOpenHelper {
        public CacheOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false issues a plain CREATE TABLE, which suits onCreate because it runs only
            // on a database that has no tables yet.
            createAllTables(db, false);
        }
    }

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        VsCacheEntityDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        VsCacheEntityDao.dropTable(db, ifExists);
    }

    public CacheDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // CacheDaoSession looks this DAO's config up by class in daoConfigMap, so the lookup
        // depends on this registration.
        registerDaoClass(VsCacheEntityDao.class);
    }

    @Override
    public AbstractDaoSession newSession() {
        return createCacheSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return createCacheSession(type);
    }

    public CacheDaoSession createCacheSession() {
        // Session scope means an entity loaded twice by the same key in one session comes back as
        // the same object.
        return new CacheDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public CacheDaoSession createCacheSession(IdentityScopeType type) {
        return new CacheDaoSession(db, type, daoConfigMap);
    }

}
