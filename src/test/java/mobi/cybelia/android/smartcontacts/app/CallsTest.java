/*
 * Robolectric tests of the call screens, driven through CallService's real binder. The test binds
 * the service and installs a proxy IInCallAdapter that records each request the app sends to
 * telecom as the method name and first argument. It then feeds ParcelableCalls through addCall and
 * updateCall, as telecom would. The router's singleton is cleared before each test, so no call or
 * listener carries over. Helpers open the screen the router starts, wait until its name view has
 * text, and compare the recorded requests in order.
 */
package mobi.cybelia.android.smartcontacts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import mobi.cybelia.android.smartcontacts.bo.InternalContact;
import mobi.cybelia.android.smartcontacts.pro.R;
import mobi.cybelia.android.smartcontacts.service.CallService;
import unnamed.CallRouter;
import unnamed.DialpadFragment;

/**
 * Plays telecom through CallService's binder: the calls are real Calls, and what the app asks of
 * them is recorded by the in-call adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new ArrayList<>();
    private CallService service;
    private IInCallService telecom;

    @Before
    public void bindTelecom() throws Exception {
        // CallRouter keeps one instance for the process. Without clearing it, calls and listeners
        // from an earlier test would stay.
        ReflectionHelpers.setStaticField(CallRouter.Provider.class, "sInstance", null);
        // The call screens ask to dismiss the lock screen; Robolectric's keyguard takes that only when locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        service = Robolectric.buildService(CallService.class).create().get();
        // Binding with InCallService.SERVICE_INTERFACE returns the binder telecom would use;
        // asInterface gives an IInCallService over it.
        telecom = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // Every adapter method records its name plus its first argument and returns null. For
        // example, answering call "1" records "answerCall 1".
        telecom.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> {
                    requests.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        // Drains the main looper so everything posted by binding and setting the adapter has run
        // before a test adds a call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallShowsTheContactAndAnswerOpensTheCallScreen() throws Exception {
        // The caller's number is the first of two comma-joined numbers, so it is found only
        // through ContactQuery's pattern for a number followed by a comma.
        addAlice("5555550100,5551230000");

        IncommingCallActivity activity = open(IncommingCallActivity.class, call("1", Call.STATE_RINGING, "tel:+15555550100"));
        // name shows the contact, description the number from the call's handle, and character the
        // name's first letter in upper case.
        assertEquals("alice", text(activity, R.id.name));
        assertEquals("+15555550100", text(activity, R.id.description));
        assertEquals("A", text(activity, R.id.character));

        activity.findViewById(R.id.answerBtn).performClick();
        // Answering sends exactly one request, for call 1; then the in-call screen starts and the
        // incoming screen closes.
        assertEquals("[answerCall 1]", requests.toString());
        assertEquals(CallerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownCallerShowsTheNumberOrUnknownAndDeclineRejects() throws Exception {
        IncommingCallActivity activity = open(IncommingCallActivity.class, call("1", Call.STATE_RINGING, "tel:+15555550199"));
        // With no matching contact, the number takes the name's place and character shows "?".
        assertEquals("+15555550199", text(activity, R.id.name));
        assertEquals("?", text(activity, R.id.character));
        activity.findViewById(R.id.declineBtn).performClick();
        assertEquals("[rejectCall 1]", requests.toString());
        assertTrue(activity.isFinishing());

        // Call 1 is disconnected first, so the next screen picks call 2. With no handle, both
        // fields show "Unknown".
        telecom.updateCall(call("1", Call.STATE_DISCONNECTED, null));
        activity = open(IncommingCallActivity.class, call("2", Call.STATE_RINGING, null));
        assertEquals("Unknown", text(activity, R.id.name));
        assertEquals("Unknown", text(activity, R.id.description));
    }

    @Test
    public void callInProgressControlsReachTheCallsAndShowTheirState() throws Exception {
        // A proximity sensor with maximum range 5 lets the screen react to a near reading (0) and
        // a far one (5).
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        CallerActivity activity = open(CallerActivity.class, call("1", Call.STATE_ACTIVE, "tel:+15555550100"));

        View mute = activity.findViewById(R.id.muteBtn);
        View speaker = activity.findViewById(R.id.speakerBtn);
        View hold = activity.findViewById(R.id.holdOnBtn);

        // Each click flips the toggle at once from the remembered request. The matching report
        // that follows keeps the same selection.
        mute.performClick();
        assertTrue(mute.isSelected());
        report(activity, new CallAudioState(true, CallAudioState.ROUTE_EARPIECE, 9));
        assertTrue(mute.isSelected());
        mute.performClick();
        assertFalse(mute.isSelected());
        report(activity, new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, 9));
        assertFalse(mute.isSelected());
        speaker.performClick();
        assertTrue(speaker.isSelected());
        report(activity, new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, 9));
        assertTrue(speaker.isSelected());
        // Only the clicks reach telecom: two mute requests and one route request, in click order.
        assertEquals("[mute true, mute false, setAudioRoute 8]", requests.toString());

        requests.clear();
        // Hold shows the request at once. After telecom's matching state change the request is
        // cleared, and the real HOLDING state keeps the toggle selected.
        hold.performClick();
        assertTrue(hold.isSelected());
        telecom.updateCall(call("1", Call.STATE_HOLDING, "tel:+15555550100"));
        // null sends no audio report and only refreshes the buttons after the state change.
        report(activity, null);
        assertTrue(hold.isSelected());
        hold.performClick();
        assertFalse(hold.isSelected());
        telecom.updateCall(call("1", Call.STATE_ACTIVE, "tel:+15555550100"));
        report(activity, null);
        assertFalse(hold.isSelected());
        assertEquals("[holdCall 1, unholdCall 1]", requests.toString());

        // A second call arrives on hold. Swapping holds active call 1 and resumes call 2.
        telecom.addCall(call("2", Call.STATE_HOLDING, "tel:+15555550199"));
        idle();
        requests.clear();
        activity.findViewById(R.id.swapBtn).performClick();
        assertEquals("[holdCall 1, unholdCall 2]", requests.toString());
        // Telecom then reports call 1 held and call 2 gone. With one call left the swap controls
        // hide, and the toggles show the last known state: unmuted, speaker on, held.
        telecom.updateCall(call("1", Call.STATE_HOLDING, "tel:+15555550100"));
        telecom.updateCall(call("2", Call.STATE_DISCONNECTED, null));
        idle();
        View swapContainer = (View) activity.findViewById(R.id.swapBtn).getParent();
        assertEquals(View.GONE, swapContainer.getVisibility());
        assertFalse(mute.isSelected());
        assertTrue(speaker.isSelected());
        assertTrue(hold.isSelected());

        View numpad = activity.findViewById(R.id.numpadBtn);
        // After two clicks the keypad is still shown and selected, with one fragment only: a
        // repeated click neither adds a second keypad nor closes it.
        numpad.performClick();
        idle();
        numpad.performClick();
        idle();
        assertTrue(numpad.isSelected());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        DialpadFragment dialpad = (DialpadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        requests.clear();
        ((android.view.ViewGroup) dialpad.requireView().findViewById(R.id.keys)).getChildAt(4).performClick();
        assertEquals("[playDtmfTone 1, stopDtmfTone 1]", requests.toString());
        assertEquals("5", text(activity, R.id.digits));
        // Back removes the keypad fragment and clears the numpad toggle.
        activity.onBackPressed();
        idle();
        assertFalse(numpad.isSelected());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));

        // A reading of 0 makes the screen hold its wake lock. A reading at the maximum range, 5,
        // releases it and sets the field to null.
        activity.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertTrue(activity.wakeLock.isHeld());
        activity.onSensorChanged(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertNull(activity.wakeLock);

        requests.clear();
        // Hang-up only sends the disconnect; the screen closes once telecom reports the call
        // disconnected.
        activity.findViewById(R.id.hangUpBtn).performClick();
        assertEquals("[disconnectCall 1]", requests.toString());
        telecom.updateCall(call("1", Call.STATE_DISCONNECTED, null));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testCallerOpensTheIncomingScreenWithTheTestNumber() throws Exception {
        // No telecom call is added here. The test screen starts the incoming screen with the
        // number encoded for a URI ("+" as %2B) and closes, and the incoming screen finds the
        // contact from that number alone.
        addAlice("5555550100");

        Activity activity = Robolectric.buildActivity(TestCallerActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncommingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tel:%2B15555550100", started.getDataString());
        assertTrue(activity.isFinishing());
        IncommingCallActivity screen = show(IncommingCallActivity.class, started);
        assertEquals("alice", text(screen, R.id.name));
        assertEquals("+15555550100", text(screen, R.id.description));
    }

    @Test
    public void eachScreenPicksItsCall() {
        // Tests pickCall on its own. The incoming screen prefers a ringing call, else the active
        // one; the in-call screen prefers the active call, else the first held one.
        Call active = call(Call.STATE_ACTIVE);
        Call held = call(Call.STATE_HOLDING);
        Call ringing = call(Call.STATE_RINGING);
        assertSame(ringing, new IncommingCallActivity().pickCall(Arrays.asList(active, ringing)));
        assertSame(active, new IncommingCallActivity().pickCall(Arrays.asList(active, held)));
        assertSame(active, new CallerActivity().pickCall(Arrays.asList(held, active)));
        assertSame(held, new CallerActivity().pickCall(Arrays.asList(held, call(Call.STATE_HOLDING))));
    }

    private <T extends BaseCallActivity> T open(Class<T> screen, ParcelableCall call) throws Exception {
        // Adding a call makes the router start its screen from the service; that started intent is
        // then built into the activity.
        telecom.addCall(call);
        idle();
        return show(screen, shadowOf(app).getNextStartedActivity());
    }

    private <T extends BaseCallActivity> T show(Class<T> screen, Intent started) throws Exception {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // Polls up to about 5 seconds, sleeping to give background work time and idling to run
        // what it posts.
        for (int i = 0; i < 500 && text(activity, R.id.name).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    /**
     * Telecom reports the audio state (or, with null, only the calls' states already sent), then the
     * screen refreshes its toggles as it does on resume.
     */
    private void report(CallerActivity activity, CallAudioState audioState) throws Exception {
        if (audioState != null) {
            telecom.onCallAudioStateChanged(audioState);
        }
        idle();
        activity.updateButtons();
    }

    private void addAlice(String numbers) {
        ContentValues contact = new ContentValues();
        contact.put("n", "alice");
        contact.put("p", numbers);
        // The contact has only a name and p, the column of comma-joined numbers that ContactQuery
        // searches.
        app.getContentResolver().insert(InternalContact.URI, contact);
    }

    private static ParcelableCall call(String id, int state, String handle) {
        // Builds the parcel telecom would send. Id, state and handle are what the tests vary; the
        // other fields get empty values.
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(handle == null ? null : Uri.parse(handle))
                .setCannedSmsResponses(new ArrayList<>()).setChildCallIds(new ArrayList<>())
                .setConferenceableCallIds(new ArrayList<>()).setExtras(new Bundle()).setIntentExtras(new Bundle())
                .createParcelableCall();
    }

    private static Call call(int state) {
        // A bare Call from its hidden constructor, with its state set through Robolectric's
        // shadow.
        Call call = ReflectionHelpers.callConstructor(Call.class);
        shadowOf(call).setState(state);
        return call;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
