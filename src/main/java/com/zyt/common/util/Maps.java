/*
 * Static map helpers: a typed HashMap factory and a Builder that only holds the map handed to it.
 */
package com.zyt.common.util;

import java.util.HashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    /**
     * Wraps a given map; build() returns that same map.
     */
    public static class Builder<K, V> {
        private final Map<K, V> mMap;

        /**
         * No copy is made; build() returns the caller's own map.
         */
        public Builder(Map<K, V> map) {
            mMap = map;
        }

        public Map<K, V> build() {
            return mMap;
        }
    }
}
