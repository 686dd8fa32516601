/*
 * Robolectric tests of the main contacts list. Each test fills the phone-number provider with rows
 * through putPhone, opens MainActivity with open(), then polls the visible RecyclerView with
 * rows() until the expected number of rows appears. setUp grants the contact and call-log read
 * permissions and makes this app the default dialer before any activity is built. The activity
 * field is shared state that open() sets and that rows() and the tests read, so open() must run
 * first.
 */
package mobi.cybelia.android.smartcontacts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.TelecomManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mobi.cybelia.android.smartcontacts.R;
import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import phone.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
        // Builds a fresh provider under the contacts authority; putPhone's Phone.CONTENT_URI ends
        // in "phones", which is the table the provider writes to.
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
    }

    @Test
    public void listShowsStarredThenPinnedThenByName() throws Exception {
        // Expected order: starred zed first, then pinned rows by pin value (yan 1 before xena 2),
        // then unpinned rows by name (alice before bob).
        putPhone(1, "bob", "555-555-0101", 0, 0);
        putPhone(2, "alice", "555-555-0102", 0, 0);
        putPhone(3, "zed", "555-555-0103", 1, 0);
        putPhone(4, "xena", "555-555-0104", 0, 2);
        putPhone(5, "yan", "555-555-0105", 0, 1);
        open();
        assertEquals(Arrays.asList("zed", "yan", "xena", "alice", "bob"), rows(5));
    }

    @Test
    public void syncJoinsNumbersDropsGoneContactsAndWaitsForExpiry() throws Exception {
        // Two rows with the same contact id become one contact whose numbers are normalised and
        // joined in insertion order, giving "+15555550101,5555550102".
        putPhone(1, "bob", "+1 555-555-0101", 0, 0);
        putPhone(1, "bob", "(555) 555-0102", 0, 0);
        putPhone(2, "alice", "555-555-0103", 0, 0);
        ActivityController<MainActivity> controller = open();
        assertEquals(Arrays.asList("alice", "bob"), rows(2));
        try (Cursor bob = app.getContentResolver().query(InternalContact.URI, new String[]{"p"}, "n = ?", new String[]{"bob"}, null)) {
            bob.moveToFirst();
            assertEquals("+15555550101,5555550102", bob.getString(0));
        }

        // Re-registering replaces the provider with an empty database, so only bob is put back and
        // alice is gone from the source.
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        putPhone(1, "bob", "+1 555-555-0101", 0, 0);
        controller.pause().stop().restart().resume();
        // Even after a resume and a wait, alice stays listed because the last sync has not
        // expired.
        Thread.sleep(300);
        assertEquals(Arrays.asList("alice", "bob"), rows(2));

        // The last sync, as xcore keeps it, made older than the list's expiry.
        app.getSharedPreferences("xcore_refresh", Context.MODE_PRIVATE).edit()
                .putLong("contacts", System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS).commit();
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("bob"), rows(1));
    }

    @Test
    public void scrollingShowsTheLetterCardUntilASecondAfterTheLastScroll() throws Exception {
        // Twelve names with initials A to L and numbers 555-555-0110 to 555-555-0121.
        String[] names = {"anna", "ben", "carl", "dora", "emil", "fay", "gus", "hal", "ida", "jon", "kim", "lou"};
        for (int i = 0; i < names.length; i++) {
            putPhone(i + 1, names[i], "555-555-01" + (10 + i), 0, 0);
        }
        open();
        RecyclerView list = activity.findViewById(android.R.id.list);
        // RecyclerView only lays out the rows that fit, so this waits for the list height divided
        // by one row height, plus one partly shown row.
        rows(list.getHeight() / app.getResources().getDimensionPixelSize(R.dimen.recent_call_adapter_height) + 1);
        list = activity.findViewById(android.R.id.list);
        // Scrolls past three full rows plus one pixel; the card is then expected to show E, the
        // initial of emil.
        list.scrollBy(0, 3 * list.getChildAt(0).getHeight() + 1);
        View card = activity.findViewById(R.id.scrollCharacterCard);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("E", ((TextView) activity.findViewById(R.id.scrollCharacter)).getText().toString());
        // idleFor advances the looper's clock, so the card is still shown at 999 ms and hidden at
        // 1000 ms after the scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(View.VISIBLE, card.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void bottomPaddingFillsTheAreaThatTheRowsLeave() throws Exception {
        putPhone(1, "bob", "555-555-0101", 0, 0);
        putPhone(2, "alice", "555-555-0102", 0, 0);
        open();
        rows(2);
        RecyclerView list = activity.findViewById(android.R.id.list);
        Resources res = app.getResources();
        // The bottom padding should equal the list height minus the tab bar and the two row
        // heights.
        int expected = list.getHeight() - res.getDimensionPixelSize(R.dimen.sliding_tab_height)
                - 2 * res.getDimensionPixelSize(R.dimen.recent_call_adapter_height);
        // A positive value means the two rows leave space, so the padding check covers a real gap.
        assertFalse(expected <= 0);
        assertEquals(expected, list.getPaddingBottom());
    }

    private MainActivity activity;

    private ActivityController<MainActivity> open() {
        // setup() runs create, start and resume, and visible() attaches the window so the views
        // get measured heights.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        return controller;
    }

    /** The names on the rows shown, once there are as many as expected (sync and load run apart). */
    private List<String> rows(int expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Polls up to 500 times at 10 ms, about five seconds. If the count never matches, it
        // returns the last names read, so the assertion shows what actually appeared.
        for (int i = 0; i < 500 && names.size() != expected; i++) {
            Thread.sleep(10);
            // Runs the queued main-looper tasks so that results posted by the sync and load reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(android.R.id.list);
            names.clear();
            for (int row = 0; row < list.getChildCount(); row++) {
                names.add(((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Each call inserts one phone row; repeating a contactId adds another number to the same
     * contact.
     */
    private void putPhone(long contactId, String name, String number, int starred, int pinned) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.STARRED, starred);
        values.put(Phone.PINNED, pinned);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }
}
