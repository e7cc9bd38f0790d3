/*
 * Carries one VsCacheEntity in a public, non-final field that callers can read and reassign
 * directly.
 */
package com.valletix.student.bean;

import com.valletix.student.cache.VsCacheEntity;

public class EntityHolder {
    public VsCacheEntity entity;

    public EntityHolder(VsCacheEntity entity) {
        this.entity = entity;
    }
}
