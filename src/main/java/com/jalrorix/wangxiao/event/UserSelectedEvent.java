/*
 * Carries one picked classroom user; the field is public and unset until assigned.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Room;

public class UserSelectedEvent {
    public Room.User user;
}
