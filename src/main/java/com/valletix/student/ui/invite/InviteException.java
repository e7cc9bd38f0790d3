package com.valletix.student.ui.invite;

/**
 * A refusal from the school server; the message is its "msg", shown to the user as it is. The
 * code tells refusals apart (0: the invitation code was not accepted).
 */
public class InviteException extends Exception {

    public InviteException(String msg, int code) {
        super(msg);
    }
}
