package com.jalrorix.commonlib.event;

/**
 * An oral test's result was submitted: the page that opened it is told.
 */
public class EvalEvent {
}
