package com.jalrorix.commonlib.event;

/**
 * Asks the web view of the given name to load the url again, or to reload when the url is empty.
 */
public class RefreshEvent {
    public String destViewName;
    public String url;

    public RefreshEvent(String destViewName, String url) {
        this.destViewName = destViewName;
        this.url = url;
    }
}
