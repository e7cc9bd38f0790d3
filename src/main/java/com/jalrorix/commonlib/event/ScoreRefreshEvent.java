package com.jalrorix.commonlib.event;

/**
 * A work's credit may be received: the lesson screen claims it and reloads the class's scores.
 */
public class ScoreRefreshEvent {
}
