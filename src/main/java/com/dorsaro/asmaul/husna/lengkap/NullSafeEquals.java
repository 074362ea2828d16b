/*
 * Null equals only null; otherwise the first argument's equals method decides, also when the
 * second argument is null.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Equality that treats two nulls as equal.
 */
final class NullSafeEquals {

    private NullSafeEquals() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
