package com.jalrorix.commonlib.model;

/**
 * The reply to an image upload: errcode 0 with the image's web address and name.
 */
public class NetResponse extends BaseNetResult {
    public String web_url;
    public String img_name;

    @Override
    public String toString() {
        return "NetResponse{errcode=" + errcode + ", errmsg='" + errmsg + "', web_url='" + web_url + "', img_name='" + img_name + "'}";
    }
}
