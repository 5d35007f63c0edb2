/*
 * Static list helpers: an emptiness check where null counts as empty, and typed ArrayList
 * factories with or without a starting capacity.
 */
package com.zyt.common.util;

import java.util.ArrayList;
import java.util.Collection;

public final class Lists {

    private Lists() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }

    public static <E> ArrayList<E> newArrayList(int initialCapacity) {
        return new ArrayList<E>(initialCapacity);
    }
}
