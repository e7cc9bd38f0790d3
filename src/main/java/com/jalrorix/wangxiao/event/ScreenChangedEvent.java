/*
 * Posted after the screen mode flips; read the new mode from getScreenMode.
 */
package com.jalrorix.wangxiao.event;

public class ScreenChangedEvent {
}
