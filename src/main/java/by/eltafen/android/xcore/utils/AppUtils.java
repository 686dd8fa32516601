package by.eltafen.android.xcore.utils;

import android.content.Context;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The app service registered under the key.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key) {
        return (T) context.getApplicationContext().getSystemService(key);
    }
}
