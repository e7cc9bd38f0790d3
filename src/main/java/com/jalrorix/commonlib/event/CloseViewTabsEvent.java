package com.jalrorix.commonlib.event;

/**
 * Asks the screen showing the named web view to close, with all its tabs.
 */
public class CloseViewTabsEvent {
    public String viewName;

    public CloseViewTabsEvent(String viewName) {
        this.viewName = viewName;
    }
}
