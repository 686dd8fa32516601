package unnamed;

import android.content.Context;

/**
 * Stand-in for the outside analytics service, which is not part of this program: it only writes
 * each event to the log.
 */
public final class Analytics {

    private static Analytics sInstance;

    private Analytics() {
    }

    public void logEvent(String event) {
        Logger.log(this, event);
    }

    public static final class Provider {

        private Provider() {
        }

        public static synchronized Analytics get(Context context) {
            if (sInstance == null) {
                sInstance = new Analytics();
            }
            return sInstance;
        }
    }
}
