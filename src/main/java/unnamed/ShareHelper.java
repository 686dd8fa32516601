package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers a file to the apps that take one, through the system's chooser.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    public static void share(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
