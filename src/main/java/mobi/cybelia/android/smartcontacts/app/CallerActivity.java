/*
 * Active-call screen. It sets the audio mode to in-call, binds the mute, speaker, hold, number-pad
 * and swap buttons, and reflects the CallRouter's state on them. Button clicks log an analytics
 * event and then act on the router for the picked call. The proximity sensor is listened to only
 * between onResume and onPause, and drives the inherited wake lock so the screen turns off near
 * the user's face. The number pad is a fragment in the container, and back presses pass through
 * it.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.telecom.Call;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import mobi.cybelia.android.smartcontacts.pro.R;

import unnamed.Analytics;
import unnamed.BaseView;
import unnamed.CallRouter;
import unnamed.DialpadFragment;
import unnamed.Logger;
import unnamed.ViewUtils;

public class CallerActivity extends BaseCallActivity implements BaseView, CallRouter.CallListener, SensorEventListener {

    public View muteBtn;
    public View speakerBtn;
    public View holdOnBtn;
    public View numpadBtn;
    public View swapBtn;
    public SensorManager sensorManager;
    public Sensor proximitySensor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because window features have to be requested before any
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_IN_CALL);
        }

        setContentView(R.layout.activity_caller);

        // The pad is added to the back stack, so a back-stack change such as popping it clears the
        // pad button's selection.
        setOnBackStackChangedAction(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setSelected(false, numpadBtn);
            }
        });

        muteBtn = findViewById(R.id.muteBtn);
        speakerBtn = findViewById(R.id.speakerBtn);
        numpadBtn = findViewById(R.id.numpadBtn);
        holdOnBtn = findViewById(R.id.holdOnBtn);
        swapBtn = findViewById(R.id.swapBtn);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            // Stays null on devices without a proximity sensor.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    @Override
    public void onCallListRemoved(List<Call> calls) {
        // The base class may already have finished the screen when the list is empty.
        super.onCallListRemoved(calls);

        updateButtons();

        // The swap row is visible only with two or more calls; one call hides it.
        if (calls.size() > 1) {
            ViewUtils.setVisibility((View) swapBtn.getParent(), View.VISIBLE);
        } else {
            ViewUtils.setVisibility((View) swapBtn.getParent(), View.GONE);
        }
    }

    @Override
    public Call pickCall(List<Call> calls) {
        if (calls.size() == 1) {
            return calls.get(0);
        }

        for (Call call : calls) {
            if (call.getState() != Call.STATE_HOLDING) {
                return call;
            }
        }

        return calls.get(0);
    }

    @Override
    public void onBackPressed() {
        // A dialpad that cannot go back keeps the back press, and any other fragment in the
        // container blocks back entirely. Only an empty container gets the default back.
        // IllegalStateException from the fragment manager is swallowed, so the press does nothing.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            if (fragment != null) {
                if (fragment instanceof DialpadFragment) {
                    DialpadFragment dialpadFragment = (DialpadFragment) fragment;
                    if (dialpadFragment.canGoBack()) {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }

        } catch (IllegalStateException ignore) {

        }
    }

    public void onCloseClick(View view) {
        Analytics.Provider.get(this).logEvent("onCloseCurrentCall");
        // Ends the shown call, with false where the incoming screen passes true.
        CallRouter.Provider.get(this).endCall(getCall(), false);
    }

    public void onMuteClick(final View view) {
        Analytics.Provider.get(this).logEvent("onMuteCallClick");
        // Toggles first and then selects the button from the router's resulting state, not by
        // flipping the view.
        CallRouter.Provider.get(this).toggleMute(getCall());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setSelected(CallRouter.Provider.get(CallerActivity.this).isMuted(), view);
            }
        });
    }

    public void onSpeakerClick(final View view) {
        Analytics.Provider.get(this).logEvent("onSpeakerClick");
        CallRouter.Provider.get(this).toggleSpeaker();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setSelected(CallRouter.Provider.get(CallerActivity.this).isSpeakerOn(), view);
            }
        });
    }

    public void onHoldOnClick(final View view) {
        Analytics.Provider.get(this).logEvent("onHoldOnClick");
        CallRouter.Provider.get(this).toggleHold(getCall());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setSelected(CallRouter.Provider.get(CallerActivity.this).isOnHold(), view);
            }
        });
    }

    public void onSwapOnClick(View view) {
        Analytics.Provider.get(this).logEvent("onSwapOnClick");
        CallRouter.Provider.get(this).swapCalls();
    }

    public void onNumpadClick(final View view) {
        Analytics.Provider.get(this).logEvent("onNumpadClick");
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.container);

        try {
            // If the pad is already shown, returns before adding another or re-marking the button.
            if (fragment instanceof DialpadFragment) {
                return;
            }
            fragment = new DialpadFragment();
            Bundle args = new Bundle();
            // Turns off the pad's search mode inside a call.
            args.putBoolean("enable_search", false);
            fragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // On the back stack, a back press removes the pad and the back-stack action clears the
            // button.
            transaction.addToBackStack(null);
            transaction.add(R.id.container, fragment);
            transaction.commit();
        } catch (IllegalStateException ignore) {

        }

        // Marked selected after the add attempt, even when the commit threw.
        ViewUtils.setSelected(true, view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes toggles on every resume, since the call state may have changed meanwhile.
        updateButtons();

        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        // The base class finishes the screen. Unregistering and releasing the wake lock leaves the
        // screen out of proximity control.
        super.onPause();

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            releaseWakeLock();
        }
    }

    /**
     * Each toggle button mirrors the router's current state.
     */
    public final void updateButtons() {
        ViewUtils.setSelected(CallRouter.Provider.get(this).isMuted(), muteBtn);
        ViewUtils.setSelected(CallRouter.Provider.get(this).isSpeakerOn(), speakerBtn);
        ViewUtils.setSelected(CallRouter.Provider.get(this).isOnHold(), holdOnBtn);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // Near reads below the sensor's maximum range (0 on most phones), far reads at it.
        boolean proximitySensorNear = distance < event.sensor.getMaximumRange();

        // With a maximum range of 5, a reading of 0 acquires the wake lock and a reading of 5
        // releases it.
        if (proximitySensorNear) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }

        Logger.log(this, "distance " + distance);
    }
}
