package com.jalrorix.commonlib.model;

/**
 * The common reply of the maker's API: errcode 0 is success.
 */
public class BaseNetResult {
    public int errcode;
    public String errmsg;
}
