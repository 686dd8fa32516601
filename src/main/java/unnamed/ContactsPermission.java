/*
 * Checks READ_CONTACTS against the application context from ApplicationHolder and asks for it from
 * an activity with request code 1. That code keeps this request apart from the call-log ones (2
 * and 3).
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Read access to the phone's contacts.
 */
public final class ContactsPermission {

    public static final int REQUEST_CODE = 1;

    private ContactsPermission() {
    }

    public static boolean isGranted() {
        return ContextCompat.checkSelfPermission(ApplicationHolder.get(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE);
    }
}
