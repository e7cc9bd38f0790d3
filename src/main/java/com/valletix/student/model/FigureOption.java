package com.valletix.student.model;

/**
 * A figure a pupil may take in an invited class, as the register link lists it.
 */
public class FigureOption {
    private String name;
    private String head_img;
    private String sign;
    private transient boolean selected;

    public String getName() {
        return name;
    }

    public String getHead_img() {
        return head_img;
    }

    public String getSign() {
        return sign;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
