/*
 * Serializable menu entry with name, group, icon, url and score flags, plus a nested icon-and-text
 * pair that MenuAdapter shows.
 */
package com.valletix.student.model;

import android.text.TextUtils;

import java.io.Serializable;

public class LessonMenu implements Serializable {
    public String name;
    public String group;
    public String icon;
    public String url;
    public int gift_score;
    public int is_finish;
    public int is_received;//是否领取
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LessonMenu) {
            return TextUtils.equals(((LessonMenu) obj).name, name);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public static class MenuItem {
        public int res;
        public String text;

        public MenuItem(int res, String text) {
            this.res = res;
            this.text = text;
        }
    }
}
