package com.jalrorix.wangxiao.bean;

public class ExerciseReview {

    /**
     * An exercise of the class, its stage's position in the schedule (from 1) and its correct rate.
     */
    public static class ExerciseReviewBean {
        public Exercise content;
        public int index;
        public double correct_rate_total;
    }
}
