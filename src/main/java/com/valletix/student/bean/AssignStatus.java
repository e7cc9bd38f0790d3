/*
 * Immutable snapshot of an alias with an integer progress value and an integer assignment state,
 * all three set once by the constructor and only read afterwards.
 */
package com.valletix.student.bean;

public class AssignStatus {
    private String alias;
    private int progress;
    private int assignState;

    public AssignStatus(String alias, int progress, int assignState) {
        this.alias = alias;
        this.progress = progress;
        this.assignState = assignState;
    }

    public String getAlias() {
        return alias;
    }

    public int getProgress() {
        return progress;
    }

    public int getAssignState() {
        return assignState;
    }
}
