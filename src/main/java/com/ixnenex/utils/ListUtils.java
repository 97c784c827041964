/*
 * Treats a null list the same as an empty one.
 */
package com.ixnenex.utils;

import java.util.List;

public class ListUtils {

    public static <T extends Object> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }
}
