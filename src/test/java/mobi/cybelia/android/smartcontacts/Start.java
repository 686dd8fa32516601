package mobi.cybelia.android.smartcontacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import mobi.cybelia.android.smartcontacts.app.MainActivity;
import mobi.cybelia.android.smartcontacts.app.PermissionsActivity;

/**
 * The README's start: runs the app under Robolectric as a user would, passing setup (the default
 * dialer role, then each permission that the setup screen asks for), and prints what the main
 * screen shows. Not one of the tests: it runs only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        android.app.Application app = RuntimeEnvironment.getApplication();

        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(launched).getNextStartedActivity();
        if (next != null && PermissionsActivity.class.getName().equals(next.getComponent().getClassName())) {
            System.out.println("Setup: " + PermissionsActivity.class.getSimpleName());
            ActivityController<PermissionsActivity> setup = Robolectric.buildActivity(PermissionsActivity.class, next).setup();
            shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
            setup.pause().resume();
            while (!setup.get().isFinishing()) {
                System.out.println("  " + ((TextView) setup.get().findViewById(mobi.cybelia.android.smartcontacts.pro.R.id.permissionsRequestDescription)).getText());
                setup.get().onNextClick(null);
                shadowOf(app).grantPermissions(shadowOf(setup.get()).getLastRequestedPermission().requestedPermissions);
                setup.pause().resume();
            }
            next = shadowOf(setup.get()).getNextStartedActivity();
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        System.out.println(main.getClass().getSimpleName() + (main.isFinishing() ? " closed" : " shows:"));
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
