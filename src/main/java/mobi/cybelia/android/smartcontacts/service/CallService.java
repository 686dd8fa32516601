/*
 * Receives the system's in-call callbacks and, after the base InCallService handling, forwards
 * each added call, removed call and audio-state change to the router that CallRouter.Provider
 * returns for this service.
 */
package mobi.cybelia.android.smartcontacts.service;

import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import unnamed.CallRouter;

public class CallService extends InCallService {

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // Unlike the other two callbacks, this one also passes the service itself along with the
        // new call.
        CallRouter.Provider.get(this).handleCallAdded(this, call);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        CallRouter.Provider.get(this).handleAudioStateChanged(audioState);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        CallRouter.Provider.get(this).handleCallRemoved(call);
    }
}
