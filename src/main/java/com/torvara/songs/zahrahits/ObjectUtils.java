/*
 * Holds a null-safe equality check, used to compare playlist ids.
 */
package com.torvara.songs.zahrahits;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
