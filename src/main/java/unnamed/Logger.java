package unnamed;

import android.util.Log;

/**
 * Writes to the Android log, tagged with the caller's class name, or with the string itself when
 * a string is given.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(Object source, String message) {
        String tag = source instanceof String ? (String) source : source.getClass().getSimpleName();
        Log.d(tag, message);
    }
}
