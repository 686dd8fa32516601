/*
 * Inflates the keypad layout and makes this fragment the click listener of every child of the keys
 * group. On each click it sends the key's first character as a DTMF tone to the call that the
 * hosting BaseCallActivity returns. It then appends that character to the digits view.
 */
package unnamed;

import android.os.Bundle;
import android.telecom.Call;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.cybelia.android.smartcontacts.app.BaseCallActivity;
import mobi.cybelia.android.smartcontacts.pro.R;

/**
 * The in-call keypad: each key plays its DTMF tone on the screen's call and is added to the digits
 * shown.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    private TextView digits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        digits = view.findViewById(R.id.digits);
        ViewGroup keys = view.findViewById(R.id.keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            keys.getChildAt(i).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View key) {
        // Each key must be a TextView whose label starts with its digit, e.g. "5".
        char digit = ((TextView) key).getText().charAt(0);
        Call call = ((BaseCallActivity) requireActivity()).getCall();
        if (call != null) {
            // Start and stop back to back, so each press sends one short tone; the digit is
            // appended even when there is no call.
            call.playDtmfTone(digit);
            call.stopDtmfTone();
        }
        digits.append(String.valueOf(digit));
    }

    public boolean canGoBack() {
        return true;
    }
}
