/*
 * Immutable pair of a user id and a logged-in flag, both set once by the constructor.
 */
package com.valletix.student.bean;

public class LoginState {
    private String userId;
    private boolean login;

    public LoginState(String userId, boolean login) {
        this.userId = userId;
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUserId() {
        return userId;
    }
}
