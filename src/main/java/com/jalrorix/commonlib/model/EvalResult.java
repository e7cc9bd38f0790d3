package com.jalrorix.commonlib.model;

import com.google.gson.JsonObject;

/**
 * A scoring engine's result for the page: its type, the text scored and the engine, with the
 * engine's scores and the address of the recording it scored.
 */
public class EvalResult {
    public String type;
    public String content;
    public String enginetype;
    public JsonObject result;
    public String localpath;
}
