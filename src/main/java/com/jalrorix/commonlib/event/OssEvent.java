package com.jalrorix.commonlib.event;

/**
 * A step of an OSS upload: its progress, or its result with the object's key.
 */
public class OssEvent {
    public enum OssEventType {
        PROGRESS, RESULT
    }

    public OssEventType type;
    public long current;
    public long total;
    public String objectKey;

    public OssEvent(OssEventType type, long current, long total, String objectKey) {
        this.type = type;
        this.current = current;
        this.total = total;
        this.objectKey = objectKey;
    }
}
