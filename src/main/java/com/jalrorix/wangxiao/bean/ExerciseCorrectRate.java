package com.jalrorix.wangxiao.bean;

/**
 * The share of right answers to one exercise, 0 to 1.
 */
public class ExerciseCorrectRate {
    public String exerciseId;
    public double correct_rate;
}
