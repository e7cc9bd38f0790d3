/*
 * Immutable pair of an integer assignment state and an alias string, both set by the constructor
 * and exposed only through getters.
 */
package com.valletix.student.bean;

public class AssignResult {
    private int assignState;
    private String alias;

    public AssignResult(int assignState, String alias) {
        this.assignState = assignState;
        this.alias = alias;
    }

    public int getAssignState() {
        return assignState;
    }

    public String getAlias() {
        return alias;
    }
}
