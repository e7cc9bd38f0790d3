package com.jalrorix.commonlib.model;

/**
 * A reply of the maker's API: retcode "SUCC" or a failure code with its description; the works
 * API answers errcode (0 is success) and errmsg instead.
 */
public class BaseNetResult {
    public String retcode;
    public String description;
    public int errcode;
    public String errmsg;
}
