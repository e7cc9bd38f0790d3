package com.jalrorix.commonlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A page's command, read by Gson from the JSON the page sends (see AbsWebViewFragment). Each
 * command fills the fields it needs; the others stay at their defaults.
 */
public class Cmd {
    public String command;
    public String name;
    public String id, type, parameters, oral_engine, activityid, url, obj_id, site, mode, playstatus;
    public String begintime, endtime, itemid, changetime, tipname, content, localpath, coreType, enginetype;
    public String book_id, match_id, title, score_type, page_no, extra, userid, downloadurl, packageName;
    public String transcribe, bookid, matchid, matchname, submiturl, content_type, subtype, work_name;
    public String introduce, icon, pic_url, viewurl, ctype, product_type, scene, phonenum, myorder_url;
    public String video_mp4_url, operation;
    public float maxduration, volume;
    public int max_upload, width, height, index, msgid, repeats, soundid, oral_test_ready;
    public boolean recache, support_oral_evaluation, forcetape, experience, evaluation, simple, vibrate;
    public boolean direct_upload;
    public String[] images;
    public OssToken oss_token, parmers;
    public ArrayList<Page> pages;
    public JsonElement alert_info, transmissionparam, classcheck, kefu_message, robot_message;
    public JsonObject medal_msg;

    /**
     * One page of a book handed to the evaluation screens.
     */
    public static class Page implements Parcelable {
        public String page_no;
        public String url;

        public Page() {
        }

        protected Page(Parcel in) {
            page_no = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(page_no);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Page> CREATOR = new Creator<Page>() {
            @Override
            public Page createFromParcel(Parcel in) {
                return new Page(in);
            }

            @Override
            public Page[] newArray(int size) {
                return new Page[size];
            }
        };
    }

    /**
     * A video's interrupts: the page that shows them and the points (ms) where playback stops.
     */
    public static class Interrupt {
        public String web_url;
        public ArrayList<InterruptData> data;
    }

    public static class InterruptData {
        public long interrupt_time;
        public int data_id;
    }
}
