/*
 * Opens the incoming-call screen with tel: data for a fixed encoded number and closes itself;
 * BaseCallActivity.onPostCreate looks that number up.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.PhoneFormatter;

public class TestCallerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, IncommingCallActivity.class);

        intent.setData(Uri.parse("tel:" + PhoneFormatter.encode("+15555550100")));

        startActivity(intent);

        finish();
    }
}
