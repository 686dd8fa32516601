/*
 * Robolectric tests of the first-run flow. MainActivity finishes and starts PermissionsActivity,
 * which first asks to become the default dialer and then asks for contacts, call-log read and
 * call-log write permissions one at a time before starting MainActivity. Each step checks the
 * description text, clicks next, checks the request, grants it through the shadows, then pauses
 * and resumes the activity so it moves to the next step.
 */
package mobi.cybelia.android.smartcontacts.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telecom.TelecomManager;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import mobi.cybelia.android.smartcontacts.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserWalksEachStepThenReachesTheMainScreen() {
        // With no permissions and no default dialer, MainActivity finishes at once and hands off
        // to PermissionsActivity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(PermissionsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Registers an activity that resolves ACTION_CHANGE_DEFAULT_DIALER; without one, clicking
        // next throws, as the second test shows.
        Intent change = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.server.telecom";
        info.activityInfo.name = "ChangeDefaultDialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(change, info);

        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        assertShown(activity, R.string.permissions_default_dialer_access);
        activity.findViewById(R.id.next).performClick();
        // The change-dialer screen is started for a result and names this package as the one to
        // make default.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME));
        // Accepts the dialer change through the shadow, then pauses and resumes so the activity
        // shows the contacts step.
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
        controller.pause().resume();

        // The steps must come in this order, since each pause and resume advances to the next
        // missing permission.
        step(controller, R.string.permissions_contacts_access, Manifest.permission.READ_CONTACTS);
        step(controller, R.string.permissions_recent_calls_access_read, Manifest.permission.READ_CALL_LOG);
        step(controller, R.string.permissions_recent_calls_access_write, Manifest.permission.WRITE_CALL_LOG);

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the started intent after all grants should leave it running.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void nextFailsWhenNoScreenChangesTheDefaultDialer() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // With no resolvable change-dialer activity, onNextClick throws with this message; the
        // view argument is not needed to reach that point.
        RuntimeException e = assertThrows(RuntimeException.class, () -> activity.onNextClick(null));
        assertEquals("Default phone functionality not found", e.getMessage());
    }

    private void step(ActivityController<PermissionsActivity> controller, int text, String permission) {
        PermissionsActivity activity = controller.get();
        assertShown(activity, text);
        activity.findViewById(R.id.next).performClick();
        // Each click on next must request exactly the one permission for the current step.
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(permission);
        controller.pause().resume();
    }

    private void assertShown(PermissionsActivity activity, int text) {
        TextView description = activity.findViewById(R.id.permissionsRequestDescription);
        // The description strings hold HTML, so the comparison uses their plain text after
        // Html.fromHtml.
        assertEquals(Html.fromHtml(activity.getString(text)).toString(), description.getText().toString());
    }
}
