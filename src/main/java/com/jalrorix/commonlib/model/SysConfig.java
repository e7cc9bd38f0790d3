package com.jalrorix.commonlib.model;

/**
 * The app's configuration from the server; a grade a user may pick.
 */
public class SysConfig {
    public static class GradeItem {
        public String grade;
        public String name;
    }
}
