/*
 * Starts the app: it records itself in ApplicationHolder and registers the app services, the
 * contacts data source and processor, in a map keyed by each service's own key. getSystemService
 * looks up that map first, so AppUtils.get finds these services by key and still reaches platform
 * services by their names.
 */
package mobi.cybelia.android.smartcontacts;

import by.eltafen.android.xcore.XCoreHelper;

import java.util.HashMap;
import java.util.Map;

import mobi.cybelia.android.smartcontacts.processor.ContactsProcessor;
import mobi.cybelia.android.smartcontacts.source.ContactsDataSource;

import unnamed.ApplicationHolder;

/**
 * The app's Application: makes itself reachable through ApplicationHolder and hands out the
 * xcore app services by their keys (AppUtils.get).
 */
public class Application extends android.app.Application {

    /**
     * Filled only in onCreate, before any activity of the app runs.
     */
    private final Map<String, Object> appServices = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationHolder.set(this);

        register(new ContactsDataSource(this));
        register(new ContactsProcessor());
    }

    private void register(XCoreHelper.IAppServiceKey appService) {
        // A second service with the same key replaces the first.
        appServices.put(appService.getAppServiceKey(), appService);
    }

    @Override
    public Object getSystemService(String name) {
        Object appService = appServices.get(name);
        // Names not registered here fall through to the platform services.
        return appService != null ? appService : super.getSystemService(name);
    }
}
