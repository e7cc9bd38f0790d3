/*
 * Immutable wrapper around a single LessonSchedule, set at construction and returned as-is by
 * getClassBean.
 */
package com.valletix.student.bean;

import com.valletix.student.model.LessonSchedule;

public class ClassHolder {
    private LessonSchedule classBean;

    public ClassHolder(LessonSchedule classBean) {
        this.classBean = classBean;
    }

    public LessonSchedule getClassBean() {
        return classBean;
    }
}
