/*
 * Maps VsCacheEntity objects to rows of VS_CACHE_ENTITY for greenDAO. Properties gives each column
 * an ordinal, a Java type and a column name for query builders, and createTable and dropTable
 * issue the DDL. bindValues writes an entity into an insert or update statement, and readKey and
 * the two readEntity methods read a cursor row back at matching positions. The two timestamp
 * columns pass through converters in both directions, and the row id from an insert is written
 * back into the entity. Changing a column means keeping the Properties ordinals, the CREATE TABLE
 * order, the bind indexes and the cursor offsets in step.
 */
package com.valletix.student.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "VS_CACHE_ENTITY".
*/
public class VsCacheEntityDao extends AbstractDao<VsCacheEntity, Long> {

    /**
     * The DDL below repeats this name as a literal, so both must change together.
     */
    public static final String TABLENAME = "VS_CACHE_ENTITY";

    /**
     * Properties of entity VsCacheEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag), stored in _id. Each ordinal equals the
         * column's cursor offset in readEntity and is one less than its bind index; for example,
         * scheduleId has ordinal 4, offset 4 and bind index 5.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The Java type here is Long, the stored form, while the entity holds a
         * java.sql.Timestamp; orderAsc on this property in CacheManager therefore sorts by the
         * stored number.
         */
        public final static Property scheduleStart = new Property(1, Long.class, "schedule_start", false, "SCHEDULE_START");
        public final static Property scheduleEnd = new Property(2, Long.class, "schedule_end", false, "SCHEDULE_END");
        /**
         * Primitive types (long, int, boolean) mark the columns declared NOT NULL, while Long and
         * String properties map to columns that may hold NULL.
         */
        public final static Property vsClassId = new Property(3, long.class, "vs_class_id", false, "VS_CLASS_ID");
        /**
         * This is the only column with a UNIQUE constraint, so inserting a second entity with the
         * same schedule id fails with a constraint error; findByScheduleId relies on this.
         */
        public final static Property scheduleId = new Property(4, long.class, "schedule_id", false, "SCHEDULE_ID");
        public final static Property milessonItemId = new Property(5, long.class, "milesson_item_id", false, "MILESSON_ITEM_ID");
        public final static Property objId = new Property(6, long.class, "obj_id", false, "OBJ_ID");
        public final static Property classHour = new Property(7, long.class, "class_hour", false, "CLASS_HOUR");
        public final static Property studentNum = new Property(8, long.class, "student_num", false, "STUDENT_NUM");
        public final static Property isReady = new Property(9, int.class, "is_ready", false, "IS_READY");
        public final static Property vsClassName = new Property(10, String.class, "vs_class_name", false, "VS_CLASS_NAME");
        public final static Property bookImg = new Property(11, String.class, "book_img", false, "BOOK_IMG");
        public final static Property thumbImg = new Property(12, String.class, "thumb_img", false, "THUMB_IMG");
        public final static Property scheduleName = new Property(13, String.class, "schedule_name", false, "SCHEDULE_NAME");
        /**
         * Stored as free text; CacheManager.findByDate matches it by exact string equality, so the
         * caller's format must match the stored format exactly.
         */
        public final static Property date = new Property(14, String.class, "date", false, "DATE");
        public final static Property state = new Property(15, int.class, "state", false, "STATE");
        public final static Property videoSize = new Property(16, long.class, "video_size", false, "VIDEO_SIZE");
        public final static Property progress = new Property(17, int.class, "progress", false, "PROGRESS");
        public final static Property totalScore = new Property(18, int.class, "total_score", false, "TOTAL_SCORE");
        public final static Property videoUrl = new Property(19, String.class, "video_url", false, "VIDEO_URL");
        public final static Property downloadUrl = new Property(20, String.class, "download_url", false, "DOWNLOAD_URL");
        /**
         * Queries use the Property object, so only the column name FILE_PATH reaches SQL;
         * findByFilePath compares it by exact text.
         */
        public final static Property filePath = new Property(21, String.class, "filePath", false, "FILE_PATH");
        public final static Property scheduleRealEnd = new Property(22, String.class, "schedule_real_end", false, "SCHEDULE_REAL_END");
        public final static Property scheduleType = new Property(23, int.class, "schedule_type", false, "SCHEDULE_TYPE");
        /**
         * Stored as an INTEGER: bindValues writes 1 or 0, and readEntity reads any nonzero value
         * as true.
         */
        public final static Property show = new Property(24, boolean.class, "show", false, "SHOW");
        public final static Property category = new Property(25, String.class, "category", false, "CATEGORY");
        /**
         * Last ordinal, 26, so the table has 27 columns and the statements have 27 bind slots.
         */
        public final static Property classStatus = new Property(26, String.class, "class_status", false, "CLASS_STATUS");
    }

    /**
     * One converter per Timestamp column; both the bind and read paths go through them, so a
     * change to the conversion must keep convertToDatabaseValue and convertToEntityProperty inverse to each other.
     */
    private final VsCacheEntity.TimestampConverter scheduleStartConverter = new VsCacheEntity.TimestampConverter();
    private final VsCacheEntity.TimestampConverter scheduleEndConverter = new VsCacheEntity.TimestampConverter();

    /**
     * CacheDaoSession passes in its own cloned config, so this DAO's identity scope belongs to
     * that session.
     */
    public VsCacheEntityDao(DaoConfig config, CacheDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, for example createAllTables(db, true), the statement becomes
        // CREATE TABLE IF NOT EXISTS and does nothing when the table exists; with false it fails
        // on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must follow the Properties ordinals. Because _id is declared INTEGER
        // PRIMARY KEY, it is SQLite's rowid, so an insert that leaves it NULL gets a new id, which
        // updateKeyAfterInsert copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"VS_CACHE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SCHEDULE_START\" INTEGER," + // 1: schedule_start
                "\"SCHEDULE_END\" INTEGER," + // 2: schedule_end
                "\"VS_CLASS_ID\" INTEGER NOT NULL ," + // 3: vs_class_id
                "\"SCHEDULE_ID\" INTEGER NOT NULL UNIQUE ," + // 4: schedule_id
                "\"MILESSON_ITEM_ID\" INTEGER NOT NULL ," + // 5: milesson_item_id
                "\"OBJ_ID\" INTEGER NOT NULL ," + // 6: obj_id
                "\"CLASS_HOUR\" INTEGER NOT NULL ," + // 7: class_hour
                "\"STUDENT_NUM\" INTEGER NOT NULL ," + // 8: student_num
                "\"IS_READY\" INTEGER NOT NULL ," + // 9: is_ready
                "\"VS_CLASS_NAME\" TEXT," + // 10: vs_class_name
                "\"BOOK_IMG\" TEXT," + // 11: book_img
                "\"THUMB_IMG\" TEXT," + // 12: thumb_img
                "\"SCHEDULE_NAME\" TEXT," + // 13: schedule_name
                "\"DATE\" TEXT," + // 14: date
                "\"STATE\" INTEGER NOT NULL ," + // 15: state
                "\"VIDEO_SIZE\" INTEGER NOT NULL ," + // 16: video_size
                "\"PROGRESS\" INTEGER NOT NULL ," + // 17: progress
                "\"TOTAL_SCORE\" INTEGER NOT NULL ," + // 18: total_score
                "\"VIDEO_URL\" TEXT," + // 19: video_url
                "\"DOWNLOAD_URL\" TEXT," + // 20: download_url
                "\"FILE_PATH\" TEXT," + // 21: filePath
                "\"SCHEDULE_REAL_END\" TEXT," + // 22: schedule_real_end
                "\"SCHEDULE_TYPE\" INTEGER NOT NULL ," + // 23: schedule_type
                "\"SHOW\" INTEGER NOT NULL ," + // 24: show
                "\"CATEGORY\" TEXT," + // 25: category
                "\"CLASS_STATUS\" TEXT);"); // 26: class_status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VS_CACHE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VsCacheEntity entity) {
        // The statement is reused across entities, and clearing resets every slot to NULL. The
        // null checks below can then just skip a null value and leave NULL in its slot; without
        // the clear, the previous entity's value would stay bound there.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so an insert lets SQLite pick the next rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.sql.Timestamp schedule_start = entity.getSchedule_start();
        if (schedule_start != null) {
            // Only a non-null Timestamp is converted; a null one leaves the column NULL, which
            // readEntity reads back as null.
            stmt.bindLong(2, scheduleStartConverter.convertToDatabaseValue(schedule_start));
        }
 
        java.sql.Timestamp schedule_end = entity.getSchedule_end();
        if (schedule_end != null) {
            stmt.bindLong(3, scheduleEndConverter.convertToDatabaseValue(schedule_end));
        }
        // Primitive getters are bound without a null check, matching the NOT NULL columns; the
        // index is the ordinal plus one, so vs_class_id (ordinal 3) goes to slot 4.
        stmt.bindLong(4, entity.getVs_class_id());
        stmt.bindLong(5, entity.getSchedule_id());
        stmt.bindLong(6, entity.getMilesson_item_id());
        stmt.bindLong(7, entity.getObj_id());
        stmt.bindLong(8, entity.getClass_hour());
        stmt.bindLong(9, entity.getStudent_num());
        // The int value is widened to long for bindLong, and reading it back uses getInt.
        stmt.bindLong(10, entity.getIs_ready());
 
        String vs_class_name = entity.getVs_class_name();
        if (vs_class_name != null) {
            stmt.bindString(11, vs_class_name);
        }
 
        String book_img = entity.getBook_img();
        if (book_img != null) {
            stmt.bindString(12, book_img);
        }
 
        String thumb_img = entity.getThumb_img();
        if (thumb_img != null) {
            stmt.bindString(13, thumb_img);
        }
 
        String schedule_name = entity.getSchedule_name();
        if (schedule_name != null) {
            stmt.bindString(14, schedule_name);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(15, date);
        }
        stmt.bindLong(16, entity.getState());
        stmt.bindLong(17, entity.getVideo_size());
        stmt.bindLong(18, entity.getProgress());
        stmt.bindLong(19, entity.getTotal_score());
 
        String video_url = entity.getVideo_url();
        if (video_url != null) {
            stmt.bindString(20, video_url);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(21, download_url);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(22, filePath);
        }
 
        String schedule_real_end = entity.getSchedule_real_end();
        if (schedule_real_end != null) {
            stmt.bindString(23, schedule_real_end);
        }
        stmt.bindLong(24, entity.getSchedule_type());
        // The boolean becomes 1 or 0 because SQLite has no boolean type; readEntity reverses this
        // with a nonzero test.
        stmt.bindLong(25, entity.getShow() ? 1L: 0L);
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(26, category);
        }
 
        String class_status = entity.getClass_status();
        if (class_status != null) {
            // Slot 27 is the last one, for ordinal 26.
            stmt.bindString(27, class_status);
        }
    }

    /**
     * Same binding as the DatabaseStatement variant, but on a raw SQLiteStatement. The two bodies
     * must stay identical, or entities would be written differently depending on which statement
     * type the base DAO uses.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VsCacheEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.sql.Timestamp schedule_start = entity.getSchedule_start();
        if (schedule_start != null) {
            stmt.bindLong(2, scheduleStartConverter.convertToDatabaseValue(schedule_start));
        }
 
        java.sql.Timestamp schedule_end = entity.getSchedule_end();
        if (schedule_end != null) {
            stmt.bindLong(3, scheduleEndConverter.convertToDatabaseValue(schedule_end));
        }
        stmt.bindLong(4, entity.getVs_class_id());
        stmt.bindLong(5, entity.getSchedule_id());
        stmt.bindLong(6, entity.getMilesson_item_id());
        stmt.bindLong(7, entity.getObj_id());
        stmt.bindLong(8, entity.getClass_hour());
        stmt.bindLong(9, entity.getStudent_num());
        stmt.bindLong(10, entity.getIs_ready());
 
        String vs_class_name = entity.getVs_class_name();
        if (vs_class_name != null) {
            stmt.bindString(11, vs_class_name);
        }
 
        String book_img = entity.getBook_img();
        if (book_img != null) {
            stmt.bindString(12, book_img);
        }
 
        String thumb_img = entity.getThumb_img();
        if (thumb_img != null) {
            stmt.bindString(13, thumb_img);
        }
 
        String schedule_name = entity.getSchedule_name();
        if (schedule_name != null) {
            stmt.bindString(14, schedule_name);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(15, date);
        }
        stmt.bindLong(16, entity.getState());
        stmt.bindLong(17, entity.getVideo_size());
        stmt.bindLong(18, entity.getProgress());
        stmt.bindLong(19, entity.getTotal_score());
 
        String video_url = entity.getVideo_url();
        if (video_url != null) {
            stmt.bindString(20, video_url);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(21, download_url);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(22, filePath);
        }
 
        String schedule_real_end = entity.getSchedule_real_end();
        if (schedule_real_end != null) {
            stmt.bindString(23, schedule_real_end);
        }
        stmt.bindLong(24, entity.getSchedule_type());
        stmt.bindLong(25, entity.getShow() ? 1L: 0L);
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(26, category);
        }
 
        String class_status = entity.getClass_status();
        if (class_status != null) {
            stmt.bindString(27, class_status);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor; it is 0 when the cursor
        // holds only this table's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public VsCacheEntity readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow column order. Nullable columns are tested with isNull
        // first so that a NULL stays null in the entity instead of reaching the converter or a
        // typed getter. NOT NULL columns are read directly.
        VsCacheEntity entity = new VsCacheEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : scheduleStartConverter.convertToEntityProperty(cursor.getLong(offset + 1)), // schedule_start
            cursor.isNull(offset + 2) ? null : scheduleEndConverter.convertToEntityProperty(cursor.getLong(offset + 2)), // schedule_end
            cursor.getLong(offset + 3), // vs_class_id
            cursor.getLong(offset + 4), // schedule_id
            cursor.getLong(offset + 5), // milesson_item_id
            cursor.getLong(offset + 6), // obj_id
            cursor.getLong(offset + 7), // class_hour
            cursor.getLong(offset + 8), // student_num
            cursor.getInt(offset + 9), // is_ready
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // vs_class_name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // book_img
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thumb_img
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // schedule_name
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // date
            cursor.getInt(offset + 15), // state
            cursor.getLong(offset + 16), // video_size
            cursor.getInt(offset + 17), // progress
            cursor.getInt(offset + 18), // total_score
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // video_url
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // download_url
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // filePath
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // schedule_real_end
            cursor.getInt(offset + 23), // schedule_type
            cursor.getShort(offset + 24) != 0, // show
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // category
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26) // class_status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VsCacheEntity entity, int offset) {
        // Fills an existing instance in place, using the same offsets and null handling as the
        // constructor-based readEntity, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Only non-NULL stored values pass through the converter, so a NULL column gives a null
        // Timestamp.
        entity.setSchedule_start(cursor.isNull(offset + 1) ? null : scheduleStartConverter.convertToEntityProperty(cursor.getLong(offset + 1)));
        entity.setSchedule_end(cursor.isNull(offset + 2) ? null : scheduleEndConverter.convertToEntityProperty(cursor.getLong(offset + 2)));
        entity.setVs_class_id(cursor.getLong(offset + 3));
        entity.setSchedule_id(cursor.getLong(offset + 4));
        entity.setMilesson_item_id(cursor.getLong(offset + 5));
        entity.setObj_id(cursor.getLong(offset + 6));
        entity.setClass_hour(cursor.getLong(offset + 7));
        entity.setStudent_num(cursor.getLong(offset + 8));
        // Columns declared NOT NULL are read without an isNull check, because the table rejects
        // NULL in them.
        entity.setIs_ready(cursor.getInt(offset + 9));
        entity.setVs_class_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBook_img(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThumb_img(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSchedule_name(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDate(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setState(cursor.getInt(offset + 15));
        entity.setVideo_size(cursor.getLong(offset + 16));
        entity.setProgress(cursor.getInt(offset + 17));
        entity.setTotal_score(cursor.getInt(offset + 18));
        entity.setVideo_url(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setDownload_url(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFilePath(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setSchedule_real_end(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setSchedule_type(cursor.getInt(offset + 23));
        // Any nonzero stored value counts as true; bindValues only ever writes 1 or 0.
        entity.setShow(cursor.getShort(offset + 24) != 0);
        entity.setCategory(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setClass_status(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(VsCacheEntity entity, long rowId) {
        // rowId is the id SQLite gave the new row; since _id is the rowid, it is also the new _id.
        // For example, inserting with a null id into a table whose highest _id is 7 usually yields
        // 8, which becomes both the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VsCacheEntity entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VsCacheEntity entity) {
        // Requires a non-null entity; it returns false for an entity whose id has not been set
        // yet, such as one not yet inserted.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
