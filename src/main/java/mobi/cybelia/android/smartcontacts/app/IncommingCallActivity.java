/*
 * Ringing-call screen. It acquires the proximity wake lock as soon as it is created and prefers
 * the ringing call when several exist. Answering opens CallerActivity and closes this screen;
 * declining ends the call and closes it.
 */
package mobi.cybelia.android.smartcontacts.app;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.Call;
import android.view.View;

import java.util.List;

import mobi.cybelia.android.smartcontacts.pro.R;

import unnamed.Analytics;
import unnamed.BaseView;
import unnamed.CallRouter;
import unnamed.Logger;

public class IncommingCallActivity extends BaseCallActivity implements BaseView, CallRouter.CallListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log(this, "On New Call Added");

        setContentView(R.layout.activity_incomming_call);

        acquireWakeLock();

        Logger.log(this, "On New Call Added and Screen Turn On");
    }

    @Override
    public Call pickCall(List<Call> calls) {
        // One call is used as is; otherwise the first ringing call wins, and with none ringing the
        // first call is used.
        if (calls.size() == 1) {
            return calls.get(0);
        }

        for (Call call : calls) {
            if (call.getState() == Call.STATE_RINGING) {
                return call;
            }
        }

        return calls.get(0);
    }

    public void onAnswerClick(View view) {
        Analytics.Provider.get(this).logEvent("onCallAnswerClick");
        CallRouter.Provider.get(this).answer();
        startActivity(new Intent(this, CallerActivity.class));

        finish();
    }

    public void onCloseClick(View view) {
        Analytics.Provider.get(this).logEvent("onCloseIncommingCall");
        // Passes true where CallerActivity's close passes false.
        CallRouter.Provider.get(this).endCall(getCall(), true);

        finish();
    }
}
