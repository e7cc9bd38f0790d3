/*
 * Immutable pair of a JsonArray stored as demo_class_id and an isDemoProfile flag, set together by
 * the constructor; the getter hands back the same array reference it was given.
 */
package com.valletix.student.bean;

import com.google.gson.JsonArray;

public class DemoProfile {
    private JsonArray demo_class_id;
    private boolean isDemoProfile;

    public DemoProfile(JsonArray demo_class_id, boolean isDemoProfile) {
        this.demo_class_id = demo_class_id;
        this.isDemoProfile = isDemoProfile;
    }

    public JsonArray getDemo_class_id() {
        return demo_class_id;
    }
    public boolean isDemoProfile() {
        return isDemoProfile;
    }
}
