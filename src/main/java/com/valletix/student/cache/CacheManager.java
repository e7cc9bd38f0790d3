/*
 * Process-wide access point for the video cache table: a lazily created singleton whose methods
 * send inserts, updates, deletes and queries through one CacheDaoSession. getSession builds the
 * helper, the database file and the session on first use, so no setup call is needed, but
 * AppHelper.getApp() must already return a usable value by then. The lookups by video URL, file
 * path and date sort their rows by schedule start in ascending order.
 */
package com.valletix.student.cache;

import java.util.List;

import com.valletix.student.util.AppHelper;

public class CacheManager {

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully constructed
     * instance.
     */
    private static volatile CacheManager instance;
    private CacheDaoSession session;

    private CacheManager() {

    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    private CacheDaoSession getSession() {
        // Built once and then reused, so later calls share one DAO and its identity scope.
        if (session == null) {
            CacheDbUpgradeHelper upgradeHelper = new CacheDbUpgradeHelper(AppHelper.getApp(), "jalrorix_wxcache.db", null);
            CacheDaoMaster sessionMaster = new CacheDaoMaster(upgradeHelper.getWritableDb());
            session = sessionMaster.createCacheSession();
        }
        return session;
    }

    void insert(VsCacheEntity entity) {
        getSession().getVsCacheEntityDao().insert(entity);
    }

    void delete(VsCacheEntity entity) {
        getSession().getVsCacheEntityDao().delete(entity);
    }

    void update(VsCacheEntity entity) {
        getSession().getVsCacheEntityDao().update(entity);
    }


    /**
     * SCHEDULE_ID is declared UNIQUE, so at most one row can match; unique() returns that row, or
     * null when none matches.
     */
    VsCacheEntity findByScheduleId(long scheduleId){
        return getSession().getVsCacheEntityDao().queryBuilder()
                .where(VsCacheEntityDao.Properties.scheduleId.eq(scheduleId))
                .build().unique();
    }

    List<VsCacheEntity> findByVideoUrl(String url){
        return getSession().getVsCacheEntityDao().queryBuilder()
                .orderAsc(VsCacheEntityDao.Properties.scheduleStart)
                .where(VsCacheEntityDao.Properties.videoUrl.eq(url))
                .build().list();
    }

    List<VsCacheEntity> findByFilePath(String filePath){
        return getSession().getVsCacheEntityDao().queryBuilder()
                .orderAsc(VsCacheEntityDao.Properties.scheduleStart)
                .where(VsCacheEntityDao.Properties.filePath.eq(filePath))
                .build().list();
    }

    public List<VsCacheEntity> findByDate(String date){
        return getSession().getVsCacheEntityDao().queryBuilder()
                .orderAsc(VsCacheEntityDao.Properties.scheduleStart)
                .where(VsCacheEntityDao.Properties.date.eq(date))
                .build().list();
    }

    /**
     * Returns the rows whose class id is absent from classList, without any ordering.
     */
    List<VsCacheEntity> findByClassIdsNotIn(List<Long> classList){
        return getSession().getVsCacheEntityDao().queryBuilder()
                .where(VsCacheEntityDao.Properties.vsClassId.notIn(classList))
                .build().list();
    }


}
