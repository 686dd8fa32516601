/*
 * Null-tolerant string check: null and zero-length text both count as empty.
 */
package by.eltafen.android.xcore.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
