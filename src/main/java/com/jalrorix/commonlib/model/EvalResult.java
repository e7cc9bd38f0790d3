package com.jalrorix.commonlib.model;

/**
 * A scoring engine's result for the page: its type, the text scored and the engine.
 */
public class EvalResult {
    public String type;
    public String content;
    public String enginetype;
}
