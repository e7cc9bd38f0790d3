/*
 * Immutable wrapper around a single boolean selection flag set at construction.
 */
package com.valletix.student.bean;

public class SelectState {
    private boolean select;

    public SelectState(boolean select){
        this.select = select;
    }

    public boolean isSelect() {
        return select;
    }
}
