package unnamed;

/**
 * Reports the permission steps that the user is asked for.
 */
public final class PermissionsHelper {

    private PermissionsHelper() {
    }

    public static void onCallLogPermissionRequired() {
        Analytics.Provider.get(ApplicationHolder.get()).logEvent("onCallLogPermissionRequired");
    }
}
