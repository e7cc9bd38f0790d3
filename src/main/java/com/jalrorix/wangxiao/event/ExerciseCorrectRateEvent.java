/*
 * Carries the exercises' correct rates as parsed from the statistics reply; rateList is null when
 * the reply has no data.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;

import java.util.List;

public class ExerciseCorrectRateEvent {
    public List<ExerciseCorrectRate> rateList;

    public ExerciseCorrectRateEvent(List<ExerciseCorrectRate> rateList) {
        this.rateList = rateList;
    }
}
