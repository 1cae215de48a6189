/*
 * Shows the engine's first call and ends it on request. The listener is added in onResume and
 * removed in onPause, so call-state changes refresh the screen only while it is in front. showCall
 * also closes the screen, finishing the activity once the engine has no call left.
 */
package org.norrira.call;

import android.os.Bundle;
import android.widget.TextView;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.activities.GenericActivity;

/**
 * The screen of a call in progress: the call's address and state, and a hang-up button. It closes
 * when the call ends.
 */
public class CallActivity extends GenericActivity {
    private TextView addressText;
    private TextView stateText;

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            showCall();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirecting) {
            return;
        }
        setContentView(R.layout.activity_call);
        addressText = findViewById(R.id.call_address);
        stateText = findViewById(R.id.call_state);
        findViewById(R.id.hang_up).setOnClickListener(view -> {
            Call call = currentCall();
            if (call != null) {
                call.terminate();
            }
            // Finishes even when no call was found, so the button always closes the screen.
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CoreHolder.getCore() != null) {
            CoreHolder.getCore().addListener(listener);
        }
        // Catches changes missed while paused, and closes at once if the call ended meanwhile.
        showCall();
    }

    @Override
    protected void onPause() {
        if (CoreHolder.getCore() != null) {
            CoreHolder.getCore().removeListener(listener);
        }
        super.onPause();
    }

    private Call currentCall() {
        Core core = CoreHolder.getCore();
        // Only the first call is shown; the result is null when the service is not running or no
        // call exists.
        return core == null || core.getCalls().length == 0 ? null : core.getCalls()[0];
    }

    private void showCall() {
        Call call = currentCall();
        if (call == null) {
            finish();
            return;
        }
        addressText.setText(call.getRemoteAddress().asStringUriOnly());
        stateText.setText(call.getState().toString());
    }
}
