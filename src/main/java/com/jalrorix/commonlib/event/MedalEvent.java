package com.jalrorix.commonlib.event;

/**
 * A medal was received (GetMedalActivity): the page that offered it is told.
 */
public class MedalEvent {
}
