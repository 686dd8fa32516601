package mobi.cybelia.android.smartcontacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import mobi.cybelia.android.smartcontacts.app.MainActivity;
import mobi.cybelia.android.smartcontacts.app.PermissionsActivity;
import phone.PhoneProvider;

/**
 * The README's start: puts a few contacts into the phone's stand-in provider, runs the app under
 * Robolectric as a user would, passing setup (the default dialer role, then each permission that
 * the setup screen asks for), and prints what the main screen shows: the contact list. Not one of
 * the tests: it runs only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final Object[][] SAMPLE_CONTACTS = {
            {1, "Olivia Brown", "+1 555-555-0101", 1, 0},
            {2, "Liam Smith", "(555) 555-0102", 0, 1},
            {2, "Liam Smith", "555-555-0112", 0, 1},
            {3, "Emma Jones", "555-555-0103", 0, 0},
            {4, "Noah Davis", "555-555-0104", 0, 0},
    };

    @Test
    public void start() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        for (Object[] contact : SAMPLE_CONTACTS) {
            ContentValues values = new ContentValues();
            values.put(Phone.CONTACT_ID, (Integer) contact[0]);
            values.put(Phone.DISPLAY_NAME, (String) contact[1]);
            values.put(Phone.NUMBER, (String) contact[2]);
            values.put(Phone.STARRED, (Integer) contact[3]);
            values.put(Phone.PINNED, (Integer) contact[4]);
            app.getContentResolver().insert(Phone.CONTENT_URI, values);
        }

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
        // The contacts are synced and loaded off the main thread.
        ViewGroup list = main.findViewById(android.R.id.list);
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Laying the list out counts as a scroll: its letter card shows for a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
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
