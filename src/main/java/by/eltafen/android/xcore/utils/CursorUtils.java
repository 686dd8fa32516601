package by.eltafen.android.xcore.utils;

import android.database.Cursor;

/**
 * Cursor checks that take a missing (null) cursor as empty.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    public static boolean isEmpty(Cursor cursor) {
        return cursor == null || cursor.isClosed() || cursor.getCount() == 0;
    }

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
