// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the IM SDK's CollectionUtil: small collection helpers.
 */
public class CollectionUtil {

    public interface ITransformer<T, R> {
        R transform(T item);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Each element transformed, in order; null results are kept.
     */
    public static <T, R> ArrayList<R> extractElements(Collection<T> src, ITransformer<T, R> transformer) {
        return extractElements(src, false, transformer);
    }

    /**
     * Each element transformed, in order; null results are left out if dropNulls is set. A null
     * collection gives an empty list.
     */
    public static <T, R> ArrayList<R> extractElements(Collection<T> src, boolean dropNulls, ITransformer<T, R> transformer) {
        ArrayList<R> result = new ArrayList<>();
        if (src == null) {
            return result;
        }
        for (T item : src) {
            R element = transformer.transform(item);
            if (element != null || !dropNulls) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * The elements' own strings, as "[a, b]"; "null" for a null collection.
     */
    public static String toString(Collection<?> collection) {
        return String.valueOf(collection);
    }
}
