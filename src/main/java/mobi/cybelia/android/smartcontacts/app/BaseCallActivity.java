/*
 * Base for the in-call screens. onCreate sets the window to show over the lock screen, turn the
 * screen on and dismiss the keyguard. onPostCreate binds the caller views and, for tel: intent
 * data, looks that number up. Between onStart and onStop the screen listens to the CallRouter.
 * Each call-list change lets the subclass pick a call through pickCall, and the caller lookup runs
 * on a new thread that posts view updates to the UI thread. A proximity wake lock, guarded by
 * lock, is acquired and released by the subclasses, and any pause finishes the screen.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.Call;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.eltafen.android.xcore.utils.CursorUtils;

import java.util.List;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.pro.R;
import mobi.cybelia.android.smartcontacts.view.OvalColorImageView;

import unnamed.ApplicationHolder;
import unnamed.BaseView;
import unnamed.CallRouter;
import unnamed.ContactQuery;
import unnamed.InCallPresenter;
import unnamed.Logger;
import unnamed.NumberFormatter;
import unnamed.NumberNormalizer;
import unnamed.PhoneFormatter;
import unnamed.Query;
import unnamed.ResultRow;
import unnamed.ViewUtils;

@SuppressWarnings({"WeakerAccess"})
public abstract class BaseCallActivity extends BaseControllerActivity implements BaseView, CallRouter.CallListener {

    // Fetched in onCreate; acquireWakeLock creates no lock while this is null.
    public PowerManager powerManager;
    // Shared by acquireWakeLock and releaseWakeLock; null before the first acquire and after each
    // release.
    public PowerManager.WakeLock wakeLock;
    // Monitor that keeps acquire and release of the wake lock from interleaving.
    public Object lock = new Object();

    // Last call chosen by pickCall in onCallListChanged; may be null, and getCall returns it as
    // is.
    public Call call;

    public TextView nameView;
    public TextView descriptionView;
    public OvalColorImageView iconView;
    public TextView characterView;

    public InCallPresenter photoLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        Window window = getWindow();
        // Keeps the screen on and lets the call screen appear over the lock screen and wake the
        // display.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On 8.1 and later the activity methods are used as well; older versions get the same
        // window flags again.
        if (ViewUtils.isAtLeastOMr1()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // From Android 8.0 the keyguard is dismissed by request through KeyguardManager; earlier
        // versions use the window flag.
        if (ViewUtils.isAtLeastO()) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        nameView = findViewById(R.id.name);
        descriptionView = findViewById(R.id.description);
        iconView = findViewById(R.id.icon);
        characterView = findViewById(R.id.character);

        // Loader built from the application context, used for the caller's photo.
        photoLoader = InCallPresenter.get(ApplicationHolder.get());

        // A screen opened with tel: data, as TestCallerActivity opens it, shows that number.
        Uri data = getIntent().getData();
        if (data != null && "tel".equals(data.getScheme())) {
            lookUpCaller(data.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so call-list updates reach this screen only while it is
        // visible; onStop removes it.
        CallRouter.Provider.get(this).addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        CallRouter.Provider.get(this).removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause closes the screen, so it never stays in the background.
        if (!isFinishing()) {
            finish();
        }
    }

    // Subclasses choose which call of a non-empty list the screen shows.
    public abstract Call pickCall(List<Call> calls);

    public Call getCall() {
        return call;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void releaseWakeLock() {
        synchronized (lock) {
            Logger.log("ProximityActivity", "OFF!");
            // Released only when held; the field is then reset so the next acquire creates a new
            // lock.
            if (wakeLock != null && wakeLock.isHeld()) {
                // The screen stays off until the proximity sensor no longer reports the user's
                // face as near.
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                wakeLock = null;
                Logger.log(this, "Last call ended: releasing incall (CPU only) wake lock");
            } else {
                Logger.log(this, "Last call ended: no incall (CPU only) wake lock were held");
            }
        }
    }

    public void acquireWakeLock() {
        synchronized (lock) {
            Logger.log("ProximityActivity", "ON!");
            if (wakeLock == null && powerManager != null) {
                // Created once and reused while the field holds it. The screen turns off while
                // something is near the proximity sensor.
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mobi.cybelia.android.smartcontacts.pro:incall");
            }

            if (wakeLock != null && !wakeLock.isHeld()) {
                Logger.log(this, "New call active : acquiring incall (CPU only) wake lock");
                // Timeout of 12 * 1000 = 12000 ms, so the lock releases itself after 12 seconds if
                // no release comes first.
                wakeLock.acquire(12 * 1000);
            } else {
                Logger.log(this, "New call active while incall (CPU only) wake lock already active");
            }
        }
    }

    @Override
    public boolean isCallScreen() {
        return true;
    }

    @Override
    public void onCallListChanged(List<Call> calls) {
        Logger.log(this, "On New Call Added : doCallsManagement");
        // An empty list means no calls remain, so the screen closes.
        if (calls.isEmpty()) {
            finish();
        } else {
            call = pickCall(calls);

            // With no call, details or handle there is nothing to look up; both labels show the
            // unknown text.
            if (call == null || call.getDetails() == null || call.getDetails().getHandle() == null) {
                nameView.setText(R.string.unknown);
                descriptionView.setText(R.string.unknown);
                return;
            }

            lookUpCaller(call.getDetails().getHandle().toString());
        }
    }

    /**
     * Looks the handle's number up among the contacts and shows the contact's name, number and
     * letter, or the number and "?" when no contact has it.
     */
    public void lookUpCaller(final String handle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For a handle such as "tel:X" this yields X, the part after the scheme.
                String rawNumber = Uri.parse(handle).getSchemeSpecificPart();

                final String number = NumberNormalizer.normalize(rawNumber);
                // The formatted form is what the query matches on; the normalized number is what
                // the views show.
                final String numberFormatted = NumberFormatter.toQueryArgument(PhoneFormatter.format(NumberFormatter.parse(number)));

                ContactQuery contactQuery = new ContactQuery();
                Query.QueryBuilder queryBuilder = Query.newBuilder();
                queryBuilder.setUri(InternalContact.URI);
                queryBuilder.setProjection(contactQuery.getProjection());
                queryBuilder.setSelection(contactQuery.getSelection());
                // The same value fills both selection placeholders; the limit keeps only the first
                // matching contact.
                queryBuilder.setSelectionArgs(new Object[]{numberFormatted, numberFormatted});
                queryBuilder.setLimit(1);

                final ResultRow row = queryBuilder.query();

                try {
                    if (!CursorUtils.isEmpty(row)) {
                        // Values are copied out before posting, because the finally block closes
                        // the row, possibly before the UI runnable runs.
                        final String name = row.getString("n");
                        final String photo = row.getString("c_p");
                        final Integer color = row.getInteger("c_c");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log(BaseCallActivity.this, "On New Call Added : UI Updated");
                                // A matched contact without a name is shown by its number in both
                                // labels.
                                if (name != null) {
                                    nameView.setText(name);
                                    descriptionView.setText(number);
                                } else {
                                    nameView.setText(number);
                                    descriptionView.setText(number);
                                }

                                // Without a photo, the icon takes the contact's color and the
                                // first letter of the name in upper case, or "?" when there is no
                                // name.
                                if (photo == null) {
                                    iconView.setShapeColor(color);

                                    characterView.setText(name == null ? "?" : String.valueOf(Character.toUpperCase(name.charAt(0))));
                                } else {
                                    characterView.setText("");
                                    ViewUtils.setBackground(iconView, null);
                                }

                                // Called in both branches; in the color branch photo is null.
                                photoLoader.loadPhoto("r_call", iconView, photo);
                            }
                        });
                    } else {
                        // No matching contact: the number fills both labels and the letter shows
                        // "?" over a cleared background.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log(BaseCallActivity.this, "On New Call Added : UI Updated");
                                nameView.setText(number);
                                descriptionView.setText(number);
                                characterView.setText("?");
                                ViewUtils.setBackground(iconView, null);
                            }
                        });
                    }
                } finally {
                    // Runs even when reading the row throws, so the cursor is always closed.
                    CursorUtils.close(row);
                }
            }
        }).start();
    }

    @Override
    public void onCallListRemoved(List<Call> calls) {
        // Closes the screen when nothing remains, or else re-picks and looks up the caller through
        // onCallListChanged.
        if (calls.isEmpty()) {
            finish();
        } else {
            onCallListChanged(calls);
        }
    }

    @Override
    public void onViewAttached(RecyclerView.ViewHolder holder, RecyclerView parent) {

    }
}
