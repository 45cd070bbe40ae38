package com.ixvevo.android.discover.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A new mutable set of the array's values; later changes to either side do not reach the other.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        Set<T> result = new HashSet<T>(array.size());
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }
}
