package com.jalrorix.commonlib.event;

/**
 * Asks the screen showing the named web view to close.
 */
public class CloseViewEvent {
    public String viewName;

    public CloseViewEvent(String viewName) {
        this.viewName = viewName;
    }
}
