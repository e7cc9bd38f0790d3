/*
 * Profile and session data for a user, with an expiry time and a rate; demo_data holds free-form
 * JSON as a Gson JsonObject.
 */
package com.valletix.student.model;

import com.google.gson.JsonObject;

public class UserProfile {
    /**
     * 用户id
     */
    public String user_id;
    /**
     * 用户姓名
     */
    public String name;
    /**
     * 头像
     */
    public String head_img;
    /**
     * 过期时间
     */
    public long expire_time;
    /**
     * 用户会话ID
     */
    public String sessionid;
    public String type;
    public float user_rate;
    public JsonObject demo_data;
}
