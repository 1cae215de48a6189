/*
 * Tests the OTP screen opened for country code 91 and number 9876543210: the countdown, the resend
 * link, the OTP check and the result returned to the caller. The switch config is saved before
 * each screen is built, pointing it at the fake server. `idle` advances the main looper by whole
 * seconds so the timer moves without real waiting.
 */
package org.norrira.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.R;
import org.robolectric.Robolectric;

public class OTPVerificationTest extends AppTestCase {
    private OTPVerification screen;

    @Before
    public void openScreen() {
        new AppPreferences(app).saveSwitchConfig(234, 0, "https://switch-api.example", "234", "https://admin-server.example");
        Intent intent = new Intent(app, OTPVerification.class).putExtra("ccode", "91").putExtra("mobnum", "9876543210");
        screen = Robolectric.buildActivity(OTPVerification.class, intent).setup().get();
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countsDownResendsToTheSameNumberAndReturnsTheOtp() {
        TextView timer = screen.findViewById(R.id.timer);
        View resend = screen.findViewById(R.id.resendotp);
        assertEquals("91 9876543210", ((TextView) screen.findViewById(R.id.dest_number)).getText().toString());
        // Right after start the timer reads 00:02 or 00:03 and some seconds, a countdown of about
        // three minutes.
        assertTrue(timer.getText().toString().matches("00:0[23]:\\d\\d"));
        // After 61 seconds the timer reads 00:01:5x with resend still hidden; 120 more, 181 in
        // all, run the countdown out.
        idle(61);
        assertTrue(timer.getText().toString().matches("00:01:5\\d"));
        assertEquals(View.GONE, resend.getVisibility());
        idle(120);
        // At zero the text switches to the seconds-left form and resend appears.
        assertEquals("0 seconds left", timer.getText().toString());
        assertEquals(View.VISIBLE, resend.getVisibility());

        // Resend asks the switch for a new OTP for country code + number; a 1000 answer restarts
        // the countdown and hides the links again.
        resend.performClick();
        await("the resent OTP", () -> resend.getVisibility() == View.GONE);
        // The server records the OTP under the country code and number joined: "91" +
        // "9876543210".
        String otp = web.lastOtp("919876543210");
        assertNotNull(otp);
        assertTrue(timer.getText().toString().matches("00:0[23]:\\d\\d"));

        screen.findViewById(R.id.verify).performClick();
        // Verifying with the field empty shows an error on the `TextInputLayout` and returns
        // nothing.
        assertEquals("Enter the OTP value", ((TextInputLayout) screen.findViewById(R.id.err)).getError().toString());
        ((EditText) screen.findViewById(R.id.edt_otp1)).setText(otp);
        screen.findViewById(R.id.verify).performClick();
        // The right OTP returns `RESULT_OK` with the OTP under otp_value and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(otp, shadowOf(screen).getResultIntent().getStringExtra("otp_value"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signUpCancels() {
        // Runs the countdown out first, since the links show only after it ends, as the first test
        // checks for resend.
        idle(180);
        screen.findViewById(R.id.newsignup).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
