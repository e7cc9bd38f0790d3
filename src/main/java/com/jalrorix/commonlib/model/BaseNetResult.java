package com.jalrorix.commonlib.model;

/**
 * A reply of the maker's API: "SUCC" or a failure code, and its text.
 */
public class BaseNetResult {
    public String retcode;
    public String description;
}
