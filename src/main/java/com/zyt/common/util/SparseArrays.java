/*
 * Typed factories for SparseArray and SparseIntArray, and an emptiness check that treats a null
 * SparseIntArray like one holding no entries.
 */
package com.zyt.common.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

public final class SparseArrays {

    private SparseArrays() {
    }

    public static SparseIntArray newSparseIntArray() {
        return new SparseIntArray();
    }

    public static <E> SparseArray<E> newSparseArray() {
        return new SparseArray<E>();
    }

    public static boolean isEmpty(SparseIntArray array) {
        return array == null || array.size() == 0;
    }
}
