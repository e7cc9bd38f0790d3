package com.jalrorix.commonlib.model;

/**
 * The reply to an SMS-code request: msg tells a refused request's reason, img_code "NEED" asks
 * for an image captcha.
 */
public class LoginResult extends BaseNetResult {
    public String msg;
    public String img_code;

    @Override
    public String toString() {
        return "LoginResult{retcode=" + retcode + ", description=" + description + ", msg=" + msg
                + ", img_code=" + img_code + "}";
    }
}
