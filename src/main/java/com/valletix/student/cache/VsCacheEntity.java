/*
 * Describes one cached recorded lesson both as a greenDAO entity, whose annotated fields map to
 * database columns, and as a Parcelable, so the same object can be passed through Android Parcels.
 * The two Timestamp fields are stored as Long epoch milliseconds through the nested converter,
 * while every other field is stored as its own column type. The Parcel-writing method and the
 * Parcel constructor walk the fields in one fixed sequence that must stay identical on both sides.
 * Equality and hashing use only schedule_id, so two records for the same schedule count as the
 * same cache entry whatever their row id or download state.
 */
package com.valletix.student.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * @ClassName: VsCacheEntity
 * @Description: 缓存的录播实体
 */
@Entity
public class VsCacheEntity implements Parcelable {
  /**
   * Values meant for schedule_type; nothing in the entity checks that schedule_type actually holds
   * one of them.
   */
  public static final int TYPE_SCHEDULE_PAD = 0;
  public static final int TYPE_SCHEDULE_TV = 1;

  /**
   * Lets greenDAO store a Timestamp as its epoch milliseconds in a Long column and rebuild it on
   * load; a round trip keeps the millisecond value, so 1500000000123 stays 1500000000123, but any
   * precision below one millisecond is dropped.
   */
  public static class TimestampConverter implements PropertyConverter<Timestamp, Long> {

    /**
     * The Long is unboxed into the Timestamp constructor, so this needs a non-null database value.
     */
    @Override public Timestamp convertToEntityProperty(Long databaseValue) {
      return new Timestamp(databaseValue);
    }

    /**
     * Returns getTime(), the milliseconds since the epoch; calling it needs a non-null Timestamp.
     */
    @Override public Long convertToDatabaseValue(Timestamp entityProperty) {
      return entityProperty.getTime();
    }
  }

  /**
   * Boxed Long so the key can be null, which writeToParcel and the Parcel constructor handle with
   * a presence byte.
   */
  @Id @Property(nameInDb = "id") public Long id;                                      //数据ID
  /**
   * Stored through TimestampConverter as a Long column of epoch milliseconds; schedule_end below
   * is stored the same way.
   */
  @Convert(converter = TimestampConverter.class,
      columnType = Long.class)
  @Property(nameInDb = "schedule_start") public Timestamp schedule_start;             //安排开始时间
  @Convert(converter = TimestampConverter.class,
      columnType = Long.class)
  @Property(nameInDb = "schedule_end") public Timestamp schedule_end;                 //安排结束时间
  @Property(nameInDb = "vs_class_id") public long vs_class_id;                        //班级id
  @Property(nameInDb = "schedule_id") public long schedule_id;                        //安排id
  @Property(nameInDb = "milesson_item_id") public long milesson_item_id;              //对应（录播）课程id
  @Property(nameInDb = "obj_id") public long obj_id;                                  //对应（回放）课程id
  @Property(nameInDb = "class_hour") public long class_hour;                          //课时（1课 2课 3课...）
  @Property(nameInDb = "student_num") public long student_num;                        //学号
  @Property(nameInDb = "is_ready") public int is_ready;                               //是否有录播视频 1:有 0：无
  @Property(nameInDb = "vs_class_name") public String vs_class_name;                  //班级名称
  @Property(nameInDb = "book_img") public String book_img;                            //教材图地址
  @Property(nameInDb = "thumb_img") public String thumb_img;                          //封面图地址
  @Property(nameInDb = "schedule_name") public String schedule_name;                  //课程名称
  @Property(nameInDb = "date") public String date;                                    //缓存的日期类型：yyyy-MM-dd
  @Property(nameInDb = "state") public int state;                                     //缓存状态：已完成，下载中，未下载，下载出错
  @Property(nameInDb = "video_size") public long video_size;                          //缓存视频的大小
  @Property(nameInDb = "progress") public int progress;                               //缓存进度 0 ~ 100
  @Property(nameInDb = "video_url") public String video_url;                          //缓存的视频 url
  @Property(nameInDb = "download_url") public String download_url;                    //下载的url，用于下载路径的匹配
  @Property(nameInDb = "filePath") public String filePath;                            //缓存视频的文件路径
  @Property(nameInDb = "schedule_real_end") public String schedule_real_end;          //实际上课原始结束时间
  @Property(nameInDb = "total_score") public int total_score;                         //当前课时总分
  @Property(nameInDb = "schedule_type") public int schedule_type;                     //课表类型 (TYPE_SCHEDULE_PAD,TYPE_SCHEDULE_TV)
  @Property(nameInDb = "show") public boolean show;                                   //是否展示到列表
  @Property(nameInDb = "category") public String category;                            //课程分类(中学/小学)
  @Property(nameInDb = "class_status") public String class_status;                 //access(自由课) common(正式课)

  /**
   * Sets every persisted field at once. Its parameter order differs from the field declaration
   * order: total_score comes right after progress and before video_url, so positional callers must
   * follow this signature rather than the field list.
   */
  public VsCacheEntity(Long id, Timestamp schedule_start, Timestamp schedule_end, long vs_class_id, long schedule_id,
      long milesson_item_id, long obj_id, long class_hour, long student_num, int is_ready, String vs_class_name,
      String book_img, String thumb_img, String schedule_name, String date, int state, long video_size, int progress,
      int total_score, String video_url, String download_url, String filePath, String schedule_real_end,
      int schedule_type, boolean show, String category, String class_status) {
    this.id = id;
    this.schedule_start = schedule_start;
    this.schedule_end = schedule_end;
    this.vs_class_id = vs_class_id;
    this.schedule_id = schedule_id;
    this.milesson_item_id = milesson_item_id;
    this.obj_id = obj_id;
    this.class_hour = class_hour;
    this.student_num = student_num;
    this.is_ready = is_ready;
    this.vs_class_name = vs_class_name;
    this.book_img = book_img;
    this.thumb_img = thumb_img;
    this.schedule_name = schedule_name;
    this.date = date;
    this.state = state;
    this.video_size = video_size;
    this.progress = progress;
    this.total_score = total_score;
    this.video_url = video_url;
    this.download_url = download_url;
    this.filePath = filePath;
    this.schedule_real_end = schedule_real_end;
    this.schedule_type = schedule_type;
    this.show = show;
    this.category = category;
    this.class_status = class_status;
  }

  /**
   * Compares only schedule_id and ignores id and all other fields, so an entity with id 7 and one
   * with id null are equal when both have schedule_id 300. A null argument or a different type
   * gives false through the instanceof test.
   */
  @Override public boolean equals(Object obj) {
    if (obj instanceof VsCacheEntity) {
      return ((VsCacheEntity) obj).schedule_id == schedule_id;
    }
    return false;
  }

  /**
   * Hashes the same single field that equals uses, so equal entities land in the same HashMap or
   * HashSet bucket; Long.hashCode folds the high and low 32 bits of schedule_id together.
   */
  @Override public int hashCode() {
    return Long.valueOf(schedule_id).hashCode();
  }

  /**
   * Returns 0 because no field carries a file descriptor.
   */
  @Override public int describeContents() {
    return 0;
  }

  /**
   * Writes fields in exactly the sequence the Parcel constructor reads them; adding, removing or
   * reordering a write without the matching read shifts every later value and corrupts the rebuilt
   * object.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    // id may be null, so a marker byte comes first: a null id writes just 0, while id 42 writes 1
    // and then the long 42.
    if (this.id == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeLong(this.id);
    }
    // Timestamps go through Java serialization, which can also carry a null value, so no marker
    // byte is needed for them.
    dest.writeSerializable(this.schedule_start);
    dest.writeSerializable(this.schedule_end);
    dest.writeLong(this.vs_class_id);
    dest.writeLong(this.schedule_id);
    dest.writeLong(this.milesson_item_id);
    dest.writeLong(this.obj_id);
    dest.writeLong(this.class_hour);
    dest.writeLong(this.student_num);
    dest.writeInt(this.is_ready);
    dest.writeString(this.vs_class_name);
    dest.writeString(this.book_img);
    dest.writeString(this.thumb_img);
    dest.writeString(this.schedule_name);
    dest.writeString(this.date);
    dest.writeInt(this.state);
    dest.writeLong(this.video_size);
    dest.writeInt(this.progress);
    dest.writeInt(this.total_score);
    dest.writeString(this.video_url);
    dest.writeString(this.download_url);
    dest.writeString(this.filePath);
    dest.writeString(this.schedule_real_end);
    dest.writeInt(this.schedule_type);
    // show is packed as a byte, 1 for true and 0 for false; the reader treats any non-zero byte as
    // true.
    dest.writeByte((byte) (show ? 1 : 0));
    dest.writeString(this.category);
    dest.writeString(this.class_status);
  }

  /**
   * Leaves every field at its Java default: null references, zero numbers and show false.
   */
  public VsCacheEntity() {
  }

  /**
   * Reads the fields in the same sequence writeToParcel wrote them; CREATOR calls it to rebuild
   * the entity.
   */
  protected VsCacheEntity(Parcel in) {
    // A 0 marker means id was null and no long follows; any other byte means the next long is the
    // id.
    if (in.readByte() == 0) {
      this.id = null;
    } else {
      this.id = in.readLong();
    }
    // The casts rely on writeToParcel having written Timestamps here; a null written there comes
    // back as null.
    this.schedule_start = (Timestamp) in.readSerializable();
    this.schedule_end = (Timestamp) in.readSerializable();
    this.vs_class_id = in.readLong();
    this.schedule_id = in.readLong();
    this.milesson_item_id = in.readLong();
    this.obj_id = in.readLong();
    this.class_hour = in.readLong();
    this.student_num = in.readLong();
    this.is_ready = in.readInt();
    this.vs_class_name = in.readString();
    this.book_img = in.readString();
    this.thumb_img = in.readString();
    this.schedule_name = in.readString();
    this.date = in.readString();
    this.state = in.readInt();
    this.video_size = in.readLong();
    this.progress = in.readInt();
    this.total_score = in.readInt();
    this.video_url = in.readString();
    this.download_url = in.readString();
    this.filePath = in.readString();
    this.schedule_real_end = in.readString();
    this.schedule_type = in.readInt();
    this.show = in.readByte() != 0;
    this.category = in.readString();
    this.class_status = in.readString();
  }

  /**
   * Android looks up this static CREATOR field to unmarshal the entity; createFromParcel delegates
   * to the Parcel constructor, and newArray returns a typed array of the requested size with null
   * slots.
   */
  public static final Creator<VsCacheEntity> CREATOR = new Creator<VsCacheEntity>() {
    @Override public VsCacheEntity createFromParcel(Parcel source) {
      return new VsCacheEntity(source);
    }

    @Override public VsCacheEntity[] newArray(int size) {
      return new VsCacheEntity[size];
    }
  };

  /**
   * The accessors below read and write the public fields directly with no checks, so a value such
   * as a progress above 100 or an unknown state is stored exactly as given.
   */
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Timestamp getSchedule_start() {
    return schedule_start;
  }

  public void setSchedule_start(Timestamp schedule_start) {
    this.schedule_start = schedule_start;
  }

  public Timestamp getSchedule_end() {
    return schedule_end;
  }

  public void setSchedule_end(Timestamp schedule_end) {
    this.schedule_end = schedule_end;
  }

  public long getVs_class_id() {
    return vs_class_id;
  }

  public void setVs_class_id(long vs_class_id) {
    this.vs_class_id = vs_class_id;
  }

  public long getSchedule_id() {
    return schedule_id;
  }

  public void setSchedule_id(long schedule_id) {
    this.schedule_id = schedule_id;
  }

  public long getMilesson_item_id() {
    return milesson_item_id;
  }

  public void setMilesson_item_id(long milesson_item_id) {
    this.milesson_item_id = milesson_item_id;
  }

  public long getClass_hour() {
    return class_hour;
  }

  public void setClass_hour(long class_hour) {
    this.class_hour = class_hour;
  }

  public long getStudent_num() {
    return student_num;
  }

  public void setStudent_num(long student_num) {
    this.student_num = student_num;
  }

  public int getIs_ready() {
    return is_ready;
  }

  public void setIs_ready(int is_ready) {
    this.is_ready = is_ready;
  }

  public String getVs_class_name() {
    return vs_class_name;
  }

  public void setVs_class_name(String vs_class_name) {
    this.vs_class_name = vs_class_name;
  }

  public String getBook_img() {
    return book_img;
  }

  public void setBook_img(String book_img) {
    this.book_img = book_img;
  }

  public String getSchedule_name() {
    return schedule_name;
  }

  public void setSchedule_name(String schedule_name) {
    this.schedule_name = schedule_name;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public long getVideo_size() {
    return video_size;
  }

  public void setVideo_size(long video_size) {
    this.video_size = video_size;
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public String getVideo_url() {
    return video_url;
  }

  public void setVideo_url(String video_url) {
    this.video_url = video_url;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getSchedule_real_end() {
    return schedule_real_end;
  }

  public void setSchedule_real_end(String schedule_real_end) {
    this.schedule_real_end = schedule_real_end;
  }

  public int getTotal_score() {
    return total_score;
  }

  public void setTotal_score(int total_score) {
    this.total_score = total_score;
  }

  public String getThumb_img() {
    return thumb_img;
  }

  public void setThumb_img(String thumb_img) {
    this.thumb_img = thumb_img;
  }

  public String getDownload_url() {
    return download_url;
  }

  public void setDownload_url(String download_url) {
    this.download_url = download_url;
  }

  public int getSchedule_type() {
    return schedule_type;
  }

  public void setSchedule_type(int schedule_type) {
    this.schedule_type = schedule_type;
  }

  public long getObj_id() {
    return obj_id;
  }

  public void setObj_id(long obj_id) {
    this.obj_id = obj_id;
  }

  /**
   * Named getShow rather than isShow; it returns the stored flag unchanged.
   */
  public boolean getShow() {
    return show;
  }

  public void setShow(boolean show) {
    this.show = show;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * Prints only a subset of the fields; id, filePath, state, video_url and the rest are left out,
   * so two different entities can print the same text.
   */
  @Override public String toString() {
    return "VsCacheEntity{"
        + "schedule_start="
        + schedule_start
        + ", schedule_end="
        + schedule_end
        + ", vs_class_id="
        + vs_class_id
        + ", schedule_id="
        + schedule_id
        + ", vs_class_name='"
        + vs_class_name
        + '\''
        + ", schedule_name='"
        + schedule_name
        + '\''
        + ", progress="
        + progress
        + ", download_url='"
        + download_url
        + '\''
        + ", schedule_type="
        + schedule_type
        + '}';
  }

  /**
   * class_status is free text; nothing here limits it to the two values named on its field.
   */
  public String getClass_status() {
    return class_status;
  }

  public void setClass_status(String class_status) {
    this.class_status = class_status;
  }
}
