/*
 * One scheduled class shown in a list, with times, cover, counts and a selection flag; its
 * identity rests on vs_class_id alone.
 */
package com.valletix.student.model;

public class LessonSchedule {
    public int vs_class_id;
    public int schedule_id;//备课ID
    public String schedule_start;//课程开始时间
    public String schedule_end;//课程结束时间
    public String book_img;//课程封面
    public String class_name;//课程名称
    public int student_count;//课程人数
    public String assistants;//课程助教
    public String start_date_brief;//课程时间
    public String server_time; //服务器时间
    public boolean select;//是否选中

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LessonSchedule) {
            return vs_class_id == ((LessonSchedule)obj).vs_class_id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return vs_class_id;
    }
}
