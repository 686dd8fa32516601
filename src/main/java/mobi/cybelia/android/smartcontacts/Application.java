package mobi.cybelia.android.smartcontacts;

import unnamed.ApplicationHolder;

/**
 * The app's Application: makes itself reachable through ApplicationHolder.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationHolder.set(this);
    }
}
