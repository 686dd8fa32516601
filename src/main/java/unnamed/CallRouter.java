/*
 * Holds the live telecom calls in one process-wide instance, fed by the in-call service's add,
 * remove and audio-state callbacks. Changes go out to registered screen listeners as fresh copies
 * of the list. Each added call gets a Call.Callback, so its state changes reach the listeners too.
 * Each add also records the service, and the mute and speaker toggles do nothing until one is
 * recorded. Button presses from the screens become Call or InCallService requests; the requested
 * mute, speaker and hold values are kept so the toggles show them until telecom reports back.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.VideoProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.cybelia.android.smartcontacts.app.CallerActivity;
import mobi.cybelia.android.smartcontacts.app.IncommingCallActivity;

/**
 * Keeps the calls that telecom hands to CallService, tells the screens of every change, and
 * carries the screens' actions to the calls and to the service.
 */
public class CallRouter {

    /**
     * Implemented by the call screens. Both methods receive a new copy of the call list, so a
     * listener may keep or change it without touching the router's own list.
     */
    public interface CallListener {

        void onCallListChanged(List<Call> calls);

        void onCallListRemoved(List<Call> calls);
    }

    public static final class Provider {

        private static CallRouter sInstance;

        private Provider() {
        }

        /**
         * Creates the single router on first use; being synchronized, two threads asking at once
         * get the same instance.
         */
        public static synchronized CallRouter get(Context context) {
            if (sInstance == null) {
                sInstance = new CallRouter();
            }
            return sInstance;
        }
    }

    private final List<Call> calls = new ArrayList<>();
    /**
     * Each call's own callback, kept so handleCallRemoved can unregister exactly the one it
     * registered.
     */
    private final Map<Call, Call.Callback> callbacks = new HashMap<>();
    private final List<CallListener> listeners = new ArrayList<>();

    private InCallService service;
    private CallAudioState audioState;
    // What the screens last asked for, shown until telecom reports the audio state or the call's state.
    private Boolean askedMute;
    private Boolean askedSpeaker;
    /**
     * Requested hold value per call, dropped when that call's state changes or the call is
     * removed.
     */
    private final Map<Call, Boolean> askedHold = new HashMap<>();

    public void handleCallAdded(InCallService service, Call call) {
        this.service = service;
        calls.add(call);
        // A new call drops pending mute and speaker requests, so the toggles fall back to the last
        // reported audio state.
        askedMute = askedSpeaker = null;
        Call.Callback callback = new Call.Callback() {
            @Override
            public void onStateChanged(Call call, int state) {
                // Once telecom reports a new state for the call, the real state replaces the
                // requested hold value.
                askedHold.remove(call);
                notifyChanged();
            }
        };
        callbacks.put(call, callback);
        call.registerCallback(callback);
        notifyChanged();

        // A ringing call opens the incoming screen and any other state opens the in-call screen.
        // NEW_TASK is required because a Service, not an Activity, starts it.
        Class<?> screen = call.getState() == Call.STATE_RINGING ? IncommingCallActivity.class : CallerActivity.class;
        service.startActivity(new Intent(service, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void handleCallRemoved(Call call) {
        calls.remove(call);
        askedHold.remove(call);
        Call.Callback callback = callbacks.remove(call);
        if (callback != null) {
            call.unregisterCallback(callback);
        }
        // Iterates over a copy so a listener that unregisters during the loop does not break it.
        // Listeners get the calls still left, which may be an empty list.
        for (CallListener listener : new ArrayList<>(listeners)) {
            listener.onCallListRemoved(new ArrayList<>(calls));
        }
    }

    public void handleAudioStateChanged(CallAudioState audioState) {
        this.audioState = audioState;
        // The report now describes the audio, so pending requests no longer override it.
        askedMute = askedSpeaker = null;
    }

    /**
     * The listener is told of the current calls, if any, once the running main-thread work is
     * done, so a screen that registers while starting is set up by then.
     */
    public void addListener(final CallListener listener) {
        listeners.add(listener);
        if (!calls.isEmpty()) {
            // The check is repeated inside the post because the listener may have been removed, or
            // the last call removed, before it runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener) && !calls.isEmpty()) {
                        listener.onCallListChanged(new ArrayList<>(calls));
                    }
                }
            });
        }
    }

    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }

    /**
     * Answers the ringing call, audio only.
     */
    public void answer() {
        // Only the first ringing call in list order is answered.
        for (Call call : calls) {
            if (call.getState() == Call.STATE_RINGING) {
                call.answer(VideoProfile.STATE_AUDIO_ONLY);
                return;
            }
        }
    }

    public void endCall(Call call, boolean reject) {
        if (call == null) {
            return;
        }
        if (reject) {
            // false: no text message is sent with the rejection, and null is its message text.
            call.reject(false, null);
        } else {
            call.disconnect();
        }
    }

    public void toggleMute(Call call) {
        if (service != null) {
            // Flips whatever the toggle currently shows, whether requested or reported, and
            // records it so isMuted returns it at once. Example: reported unmuted, no request →
            // askedMute true → setMuted(true).
            askedMute = !isMuted();
            service.setMuted(askedMute);
        }
    }

    public boolean isMuted() {
        // A pending request wins; with neither a request nor a reported state, the result is
        // unmuted.
        return askedMute != null ? askedMute : audioState != null && audioState.isMuted();
    }

    public void toggleSpeaker() {
        if (service != null) {
            askedSpeaker = !isSpeakerOn();
            // Turning the speaker off asks for the wired-or-earpiece route rather than a single
            // route.
            service.setAudioRoute(askedSpeaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        }
    }

    public boolean isSpeakerOn() {
        return askedSpeaker != null ? askedSpeaker : audioState != null && audioState.getRoute() == CallAudioState.ROUTE_SPEAKER;
    }

    public void toggleHold(Call call) {
        if (call == null) {
            return;
        }
        // Same pattern as mute: flips the shown value and remembers it until the call's next state
        // change.
        boolean hold = !isHeld(call);
        askedHold.put(call, hold);
        if (hold) {
            call.hold();
        } else {
            call.unhold();
        }
    }

    private boolean isHeld(Call call) {
        Boolean asked = askedHold.get(call);
        // The requested value comes first, then the call's actual state.
        return asked != null ? asked : call.getState() == Call.STATE_HOLDING;
    }

    /**
     * The call shown in progress is the first one not on hold, so it is held only when all are.
     */
    public boolean isOnHold() {
        // With no calls, nothing counts as held.
        if (calls.isEmpty()) {
            return false;
        }
        for (Call call : calls) {
            if (!isHeld(call)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the active call and resumes the held one.
     */
    public void swapCalls() {
        // Every active call is held and every holding call resumed, so with one of each they trade
        // places. Calls in other states are left alone.
        for (Call call : calls) {
            if (call.getState() == Call.STATE_ACTIVE) {
                call.hold();
            } else if (call.getState() == Call.STATE_HOLDING) {
                call.unhold();
            }
        }
    }

    private void notifyChanged() {
        // Copies both lists, so listeners may unregister during the loop and cannot change the
        // router's calls.
        for (CallListener listener : new ArrayList<>(listeners)) {
            listener.onCallListChanged(new ArrayList<>(calls));
        }
    }
}
