package com.tencent.qcloud.timchat.utils;

/**
 * Finds users by name for the pickers.
 */
public class TimHelper {

    /**
     * The user, made searchable, when its name holds the filter (ignoring case; an empty filter
     * holds in every name); else null.
     */
    public <T> SearchableUser<T> getSearchableUser(T user, String name, String filter) {
        if (filter == null || filter.isEmpty()
                || (name != null && name.toLowerCase().contains(filter.toLowerCase()))) {
            return new SearchableUser<>(user);
        }
        return null;
    }

    public static class SearchableUser<T> {
        private final T user;

        SearchableUser(T user) {
            this.user = user;
        }

        public T getUser() {
            return user;
        }
    }
}
