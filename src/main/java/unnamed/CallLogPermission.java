/*
 * Checks and requests the call-log read and write permissions separately. Each check asks
 * ContextCompat about the application context from ApplicationHolder. Each request goes through
 * ActivityCompat with its own request code, so the activity's permission result can tell which one
 * was answered.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Read and write access to the phone's call log, asked for one at a time.
 */
public final class CallLogPermission {

    /**
     * Request code sent with READ_CALL_LOG. It differs from WRITE_REQUEST_CODE (3) and from
     * ContactsPermission.REQUEST_CODE (1), so a result callback can match it.
     */
    public static final int READ_REQUEST_CODE = 2;

    public static final int WRITE_REQUEST_CODE = 3;

    private CallLogPermission() {
    }

    public static boolean isReadGranted() {
        return isGranted(Manifest.permission.READ_CALL_LOG);
    }

    public static boolean isWriteGranted() {
        return isGranted(Manifest.permission.WRITE_CALL_LOG);
    }

    public static void requestRead(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, READ_REQUEST_CODE);
    }

    public static void requestWrite(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALL_LOG}, WRITE_REQUEST_CODE);
    }

    private static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(ApplicationHolder.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
