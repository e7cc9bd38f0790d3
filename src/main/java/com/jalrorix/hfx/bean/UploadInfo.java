package com.jalrorix.hfx.bean;

/**
 * How a work is handed in: direct_upload sends its audio as it is, else its folder is zipped.
 */
public class UploadInfo {
    public boolean direct_upload;
}
