package com.jalrorix.commonlib.model;

import java.io.File;

/**
 * What an OSS upload needs: the server's temporary (STS) credentials for one bucket, the object
 * key and the file. A page sends the credentials; the app sets the key and the file of each
 * upload on a clone.
 */
public class OssToken implements Cloneable {
    public String endpoint;
    public String bucket;
    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String objectKey;
    public transient File uploadFile;

    @Override
    public OssToken clone() {
        try {
            return (OssToken) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
