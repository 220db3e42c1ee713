package com.miratix.utils;

import java.util.Collection;

/**
 * Null-tolerant collection checks.
 */
public class CollectionUtils {

    /**
     * 判断集合是否为空或者元素个数为零
     *
     * @param collection 集合对象
     * @return true就代表集合为空或者元素个数为零
     */
    public static boolean isEmpty(Collection collection) {
        // A null collection counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }
}
