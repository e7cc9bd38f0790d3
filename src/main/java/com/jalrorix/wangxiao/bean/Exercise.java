/*
 * Plain data holder: an exercise's id and its question's text.
 */
package com.jalrorix.wangxiao.bean;

public class Exercise {
    public long id;
    public Question question;

    public static class Question {
        public String text;
    }
}
