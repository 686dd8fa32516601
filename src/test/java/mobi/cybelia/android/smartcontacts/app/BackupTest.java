/*
 * Robolectric tests for the call-log backup and restore screens. BackupActivity writes the call
 * log to a JSON file served through FileProvider and offers it through a chooser. RestoreActivity
 * asks for a file and puts its entries into the call log. Calls live in PhoneProvider registered
 * under "call_log". The screens finish after background work, so each test polls for that; the
 * last test blocks AsyncTask's serial executor so a result arrives while the screen is stopped.
 */
package mobi.cybelia.android.smartcontacts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots across tests, and each test has a cache folder of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Before putCalls registers a call-log provider, the screen still finishes but starts nothing.
     * Once two calls exist, it shares one file.
     */
    @Test
    public void backupSharesEveryCallLogEntryAsAFile() throws Exception {
        Activity unreadable = finished(Robolectric.buildActivity(BackupActivity.class).setup().get());
        assertNull(shadowOf(unreadable).getNextStartedActivity());

        putCalls();
        Activity activity = finished(Robolectric.buildActivity(BackupActivity.class).setup().get());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is recent_calls_backup.json under the provider's backups path.
        assertEquals("content://mobi.cybelia.android.smartcontacts.pro.fileprovider/backups/recent_calls_backup.json", stream.toString());

        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // With \A as the delimiter, Scanner returns the whole stream as one token.
            JSONArray entries = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
            assertEquals(2, entries.length());
            // The first entry is the call put first, with all five fields: number, date, duration,
            // type and name.
            JSONObject first = entries.getJSONObject(0);
            assertEquals("+15555550100", first.getString("number"));
            assertEquals(1000L, first.getLong("date"));
            assertEquals(60L, first.getLong("duration"));
            assertEquals(CallLog.Calls.INCOMING_TYPE, first.getInt("type"));
            assertEquals("alice", first.getString("name"));
        }
    }

    @Test
    public void restorePutsABackupIntoTheCallLog() throws Exception {
        putCalls();
        Activity backup = finished(Robolectric.buildActivity(BackupActivity.class).setup().get());
        Intent send = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");

        ActivityController<RestoreActivity> controller = Robolectric.buildActivity(RestoreActivity.class).setup();
        // peek leaves the pick request in place, so restore() can still take it with
        // getNextStartedActivityForResult.
        Intent pick = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        finished(restore(controller, Activity.RESULT_OK, file));

        // Sorted by date, so the last row is the missed call put at 2000. Its absent name must
        // come back as null, not as text.
        try (Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date")) {
            assertEquals(2, calls.getCount());
            calls.moveToLast();
            assertEquals("+15555550199", calls.getString(calls.getColumnIndexOrThrow("number")));
            assertEquals(CallLog.Calls.MISSED_TYPE, calls.getInt(calls.getColumnIndexOrThrow("type")));
            assertTrue(calls.isNull(calls.getColumnIndexOrThrow("name")));
        }
    }

    @Test
    public void restoreReportsABrokenOrUnreadableFileAndClosesOnCancel() throws Exception {
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        File broken = new File(app.getCacheDir(), "broken.json");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("{\"calls\": 2}");
        }
        finished(restore(Robolectric.buildActivity(RestoreActivity.class).setup(), Activity.RESULT_OK, Uri.fromFile(broken)));
        assertEquals("Backup File is broken", ShadowToast.getTextOfLatestToast());

        File missing = new File(app.getCacheDir(), "missing.json");
        finished(restore(Robolectric.buildActivity(RestoreActivity.class).setup(), Activity.RESULT_OK, Uri.fromFile(missing)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing.getPath()));

        assertTrue(restore(Robolectric.buildActivity(RestoreActivity.class).setup(), Activity.RESULT_CANCELED, null).isFinishing());
    }

    @Test
    public void aResultThatComesWhileTheScreenIsStoppedIsShownWhenItStartsAgain() throws Exception {
        putCalls();
        // Blocking the executor before the screen is built keeps the backup's own work queued
        // until the screen has been stopped.
        CountDownLatch gate = holdBackgroundWork();
        ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class).setup().pause().stop();
        awaitBackgroundWork(gate);
        assertFalse(backup.get().isFinishing());
        backup.restart().resume();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(backup.get()).getNextStartedActivity().getAction());
        assertTrue(backup.get().isFinishing());

        ActivityController<RestoreActivity> restore = Robolectric.buildActivity(RestoreActivity.class).setup();
        gate = holdBackgroundWork();
        File missing = new File(app.getCacheDir(), "missing.json");
        // The pick result is delivered while the gate is closed, so the restore work queues behind
        // the blocking task.
        restore(restore, Activity.RESULT_OK, Uri.fromFile(missing));
        restore.pause().stop();
        awaitBackgroundWork(gate);
        assertFalse(restore.get().isFinishing());
        restore.restart().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing.getPath()));
        assertTrue(restore.get().isFinishing());
    }

    /** Keeps AsyncTask's serial executor busy until the gate opens. */
    private static CountDownLatch holdBackgroundWork() {
        CountDownLatch gate = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so anything queued after this waiting task
        // waits too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Opens the gate, waits for the work queued behind it and runs what it posted. */
    private static void awaitBackgroundWork(CountDownLatch gate) throws InterruptedException {
        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        // A task queued after the others runs only when every earlier task is done, so its
        // countdown marks the screen's work as finished. The 5-second bound turns a hang into a
        // failed assertion.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Runs what the finished work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void putCalls() {
        // Registers the provider before inserting. The two calls differ in every field: an
        // answered incoming call with a name and 60 s duration, and a missed call with no name and
        // 0 duration.
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        putCall("+15555550100", 1000, 60, CallLog.Calls.INCOMING_TYPE, "alice");
        putCall("+15555550199", 2000, 0, CallLog.Calls.MISSED_TYPE, null);
    }

    private void putCall(String number, long date, long duration, int type, String name) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("duration", duration);
        values.put("type", type);
        values.put("name", name);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private static Activity restore(ActivityController<RestoreActivity> controller, int result, Uri file) {
        // Answers the GET_CONTENT request the screen started when created. A null file sends no
        // data intent, as when the picker is cancelled.
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(pick, result, file == null ? null : new Intent().setData(file));
        return controller.get();
    }

    /** Waits for the screen's background work to close it. */
    private static Activity finished(Activity activity) throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 seconds, idling the main looper each time so posted
        // results run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }
}
