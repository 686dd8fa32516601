/*
 * Walks the user through setup steps in a fixed order: default dialer, contacts access, call-log
 * read, then call-log write. onResume shows the text for the first missing step, and onNextClick
 * requests that same step. Coming back from the system screen resumes the activity, which checks
 * again. When every step passes it opens MainActivity and finishes. The static checks work from
 * the application context, so other code can call them without this activity.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import mobi.cybelia.android.smartcontacts.pro.R;

import unnamed.ApplicationHolder;
import unnamed.BaseView;
import unnamed.CallLogPermission;
import unnamed.ContactsPermission;
import unnamed.PermissionsHelper;
import unnamed.ViewUtils;

public class PermissionsActivity extends BaseControllerActivity implements BaseView {

    public TextView descriptionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        descriptionView = findViewById(R.id.permissionsRequestDescription);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The chain stops at the first missing step, so only one description shows at a time.
        if (!isDefaultDialer()) {
            descriptionView.setText(Html.fromHtml(getString(R.string.permissions_default_dialer_access)), TextView.BufferType.SPANNABLE);
        } else if (!ContactsPermission.isGranted()) {
            descriptionView.setText(Html.fromHtml(getString(R.string.permissions_contacts_access)), TextView.BufferType.SPANNABLE);
        } else if (!CallLogPermission.isReadGranted()) {
            descriptionView.setText(Html.fromHtml(getString(R.string.permissions_recent_calls_access_read)), TextView.BufferType.SPANNABLE);
            // Also called on every resume while call-log read access is the first missing step.
            PermissionsHelper.onCallLogPermissionRequired();
        } else if (!CallLogPermission.isWriteGranted()) {
            descriptionView.setText(Html.fromHtml(getString(R.string.permissions_recent_calls_access_write)), TextView.BufferType.SPANNABLE);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent) {

    }

    public void onNextClick(View view) {
        if (!isDefaultDialer()) {
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Request code 4; the result is ignored, and onResume re-checks on return.
                startActivityForResult(intent, 4);
            } else {
                // With no app that can change the default dialer, this throws and the click fails.
                throw new RuntimeException("Default phone functionality not found");
            }
        } else if (!ContactsPermission.isGranted()) {
            ContactsPermission.request(this);
        } else if (!CallLogPermission.isReadGranted()) {
            CallLogPermission.requestRead(this);
        } else if (!CallLogPermission.isWriteGranted()) {
            CallLogPermission.requestWrite(this);
        }
    }

    public static boolean isDefaultDialer() {
        // Before Android 6.0 there is no default-dialer setting to check, so the app counts as the
        // default.
        if (!ViewUtils.isAtLeastM()) {
            return true;
        }

        TelecomManager telecomManager = (TelecomManager) ApplicationHolder.get().getSystemService(Context.TELECOM_SERVICE);
        // A missing telecom service also counts as default.
        if (telecomManager == null) {
            return true;
        }

        return ApplicationHolder.get().getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    /**
     * Before Android 6.0 this always passes. Otherwise it requires contacts access, call-log read
     * access and default-dialer status, in that order; write access is not checked.
     */
    public static boolean hasAllPermissions() {
        if (!ViewUtils.isAtLeastM()) {
            return true;
        }

        if (!ContactsPermission.isGranted()) {
            return false;
        }

        if (!CallLogPermission.isReadGranted()) {
            return false;
        }

        return isDefaultDialer();
    }

    /**
     * Left empty; onResume re-checks every step when the user returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
