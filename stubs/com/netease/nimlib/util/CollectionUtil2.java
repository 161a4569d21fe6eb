// Stand-in for the IM SDK class com.netease.nimlib.util.CollectionUtil2: collection helpers.
package com.netease.nimlib.util;

import java.util.Collection;

public class CollectionUtil2 {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * "null" for null, else the elements' toString in order: "[a, b]".
     */
    public static String toLogString(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (Object item : collection) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(item);
        }
        return builder.append(']').toString();
    }
}
