package com.jalrorix.wangxiao.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The classroom's users, as the classroom sends them.
 */
public class Room {
    public List<User> users = new ArrayList<>();

    /**
     * The students (true) or everyone else, the teachers (false).
     */
    public List<User> getStudents(boolean students) {
        List<User> result = new ArrayList<>();
        for (User user : users) {
            if (user.isStudent() == students) {
                result.add(user);
            }
        }
        return result;
    }

    public static class User {
        public long id;
        public String name;
        public String role;
        public String head_img;

        public boolean isStudent() {
            return "student".equals(role);
        }
    }
}
