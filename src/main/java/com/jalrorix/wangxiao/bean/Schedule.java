package com.jalrorix.wangxiao.bean;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * The class's stages in order. A stage's state is "已过去" (past), "进行中" (the current one) or
 * "未开始" (to come); its content holds the stage's exercises, if any.
 */
public class Schedule {
    public static final String STATE_CURRENT = "进行中";

    public List<Stage> stages;

    public static class Stage {
        public String name;
        public String state;
        public JsonElement content;
    }
}
