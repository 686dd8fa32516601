package unnamed;

import android.app.Application;

/**
 * Holds the running Application, set once when it is created.
 */
public final class ApplicationHolder {

    private static Application sApplication;

    private ApplicationHolder() {
    }

    public static void set(Application application) {
        sApplication = application;
    }

    public static Application get() {
        return sApplication;
    }
}
