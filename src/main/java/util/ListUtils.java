/*
 * Treats a null collection the same as an empty one.
 */
package util;

import java.util.Collection;

/**
 * Collection checks.
 */
public abstract class ListUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
