/*
 * Serializable record of the signed-in user: id, name, session, role, avatar, class score and a
 * login flag.
 */
package com.valletix.student.model;

import java.io.Serializable;

public class User implements Serializable {
    public String name;
    public String user_id;
    public String sessionid;//用户会话ID
    public String role;
    public String head_img;
    public long class_score;//用户班级总成绩
    public boolean isLogin;//登录？
}
