/*
 * Handles upgrades of the cache database schema. On any version change it passes the database to
 * the greenDAO MigrationHelper library, which keeps the VsCacheEntityDao table's rows while
 * CacheDaoMaster's generated calls drop and recreate the tables.
 */
package com.valletix.student.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class CacheDbUpgradeHelper extends CacheDaoMaster.CacheOpenHelper {
    public CacheDbUpgradeHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(final Database db, final int oldVersion, final int newVersion) {
        // oldVersion and newVersion are not consulted, so every upgrade runs the same migration,
        // whatever versions are involved.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                CacheDaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                CacheDaoMaster.dropAllTables(db, ifExists);
            }
        }, VsCacheEntityDao.class);
    }
}
