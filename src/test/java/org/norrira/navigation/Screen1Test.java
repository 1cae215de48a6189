/*
 * Tests the sign-in screen against the fake web server through five paths: direct sign-in, OTP
 * sign-in, sign-up with a promo code, forgotten PIN, and registration with a PIN. `setUp` stores
 * the switch and admin addresses, a device id and the permissions. `open` builds the screen,
 * selects the country code in the picker and types the number. `verifyOtp` takes the
 * `OTPVerification` intent `Screen1` started, runs that screen, types the OTP the server recorded
 * and hands the result back with `receiveResult`. `assertSignedIn` then checks the dialer start
 * and the stored login and promo code.
 */
package org.norrira.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class Screen1Test extends AppTestCase {
    private static final String MOBILE = "9876543210";
    private Screen1 screen;
    private EditText pin, rePin;
    /**
     * Country code and mobile joined, e.g. 919876543210, the key under which the server records
     * the last OTP.
     */
    private String number;

    @Before
    public void setUp() {
        // As the launcher leaves them: switch and admin server addresses, granted permissions.
        new AppPreferences(app).saveSwitchConfig(234, 0, "https://switch-api.example", "234", "https://admin-server.example");
        // `knownNumberOnThisDeviceSignsInAtOnce` registers device-1 for the number, matching this
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
    }

    private void open(String countryCode, String mobile) {
        Intent intent = new Intent(app, Screen1.class).putExtra("launcher", "launcher");
        screen = Robolectric.buildActivity(Screen1.class, intent).setup().get();
        CountryCodePicker picker = screen.findViewById(R.id.countrycode);
        // Every match is selected in turn, so where several regions share a code the last in name
        // order wins; 91 and 971 each belong to one region.
        for (int i = 0; i < picker.getCount(); i++) {
            if (((Country) picker.getItemAtPosition(i)).getPhoneCode().equals(countryCode)) {
                picker.setSelection(i);
            }
        }
        ((EditText) screen.findViewById(R.id.mobile_no)).setText(mobile);
        pin = screen.findViewById(R.id.enter_pin);
        rePin = screen.findViewById(R.id.re_pin);
        number = countryCode + mobile;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** Follows the OTP screen Screen1 started, types the OTP the "SMS" carried (or a wrong one), verifies. */
    private void verifyOtp(boolean right) {
        // The OTP screen is not started for real; its intent is taken from the recorded starts and
        // the screen is built here.
        Intent request = awaitStarted();
        assertEquals(OTPVerification.class.getName(), request.getComponent().getClassName());
        OTPVerification otpScreen = Robolectric.buildActivity(OTPVerification.class, request).setup().get();
        String otp = web.lastOtp(number);
        ((EditText) otpScreen.findViewById(R.id.edt_otp1)).setText(right ? otp : otp + "9");
        otpScreen.findViewById(R.id.verify).performClick();
        // Delivers the OTP screen's result code and intent to `Screen1` as the answer to its own
        // request, which is what lets `Screen1` go on.
        shadowOf(screen).receiveResult(request, shadowOf(otpScreen).getResultCode(), shadowOf(otpScreen).getResultIntent());
    }

    private void assertSignedIn(String subscriberId, String promoCode, String countryCode, String mobile) {
        // The dialer start is awaited first, then the stored login and promo code are read.
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        AppPreferences prefs = new AppPreferences(app);
        Map<String, String> login = prefs.getLoginData();
        assertEquals(subscriberId, login.get("SubscriberId"));
        assertEquals(countryCode, login.get("CountryCode"));
        assertEquals(mobile, login.get("MobNumber"));
        assertEquals(promoCode, prefs.getPromoCodeData().get("promocode"));
    }

    @Test
    public void knownNumberOnThisDeviceSignsInAtOnce() {
        // An account plus this device lets the login click reach the dialer with no OTP step.
        String subscriber = web.addAccount("91", MOBILE, "1234", "Norrira", "BA6195");
        web.addDevice("91", MOBILE, "device-1");
        open("91", MOBILE);
        click(R.id.login_but);
        assertSignedIn(subscriber, "BA6195", "91", MOBILE);
    }

    @Test
    public void knownNumberOnNewDeviceSignsInWithOtp() {
        String subscriber = web.addAccount("91", MOBILE, "1234", "Norrira", "BA6195");
        open("91", MOBILE);
        // The verify server fails: the wait ends with a message, and a new try signs in.
        web.set("down", "/api/v1/otp/promo/verify");
        click(R.id.login_but);
        verifyOtp(true);
        assertEquals("Please try after sometime...", awaitAnswer());
        web.set("down", null);
        click(R.id.login_but);
        verifyOtp(true);
        assertSignedIn(subscriber, "BA6195", "91", MOBILE);
    }

    @Test
    public void newNumberSignsUpWithOtpAndPromoCode() {
        open("91", MOBILE);
        click(R.id.login_but);
        verifyOtp(true);
        // After the OTP an unknown number gets a promo-code dialog: empty fails, ZZ1234 is
        // rejected, and lowercase ga1200 is accepted and stored as GA1200.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = dialog.findViewById(R.id.promocode);
        View submit = dialog.findViewById(R.id.submit);
        submit.performClick();
        assertEquals("Enter Promocode", code.getError().toString());
        code.setText("ZZ1234");
        submit.performClick();
        assertEquals("Invalid Promocode", code.getError().toString());
        code.setText("ga1200");
        submit.performClick();
        // The server builds the new subscriber id as "sub" plus the number, here sub919876543210.
        assertSignedIn("sub91" + MOBILE, "GA1200", "91", MOBILE);
    }

    @Test
    public void forgotPinChecksFieldsThenResetsPinWithOtp() {
        String subscriber = web.addAccount("91", MOBILE, "1111", "Harlow", "GA1200");
        open("91", MOBILE);
        click(R.id.forgot_password);
        // Checks run in this order: new PIN empty, repeat empty, length (22 is two digits), then
        // mismatch of 2222 and 3333.
        click(R.id.change_but);
        assertEquals("Enter New PIN", pin.getError().toString());
        pin.setText("22");
        click(R.id.change_but);
        assertEquals("Re-enter PIN", rePin.getError().toString());
        rePin.setText("22");
        click(R.id.change_but);
        assertEquals("PIN length should be four digits", pin.getError().toString());
        pin.setText("2222");
        rePin.setText("3333");
        click(R.id.change_but);
        assertEquals("PIN mismatch found", rePin.getError().toString());
        rePin.setText("2222");
        click(R.id.change_but);
        verifyOtp(true);
        assertSignedIn(subscriber, "GA1200", "91", MOBILE);
        // After the OTP the new PIN 2222 replaces 1111 and the user is signed in.
        assertEquals("2222", web.pin("91", MOBILE));
    }

    @Test
    public void wrongOtpInForgotPinShowsInvalidOtp() {
        // A switch address without a scheme is asked over HTTPS.
        new AppPreferences(app).saveSwitchConfig(234, 0, "switch-api.example", "234", "https://admin-server.example");
        web.addAccount("91", MOBILE, "1111", "Norrira", "BA6195");
        open("91", MOBILE);
        click(R.id.forgot_password);
        pin.setText("2222");
        rePin.setText("2222");
        click(R.id.change_but);
        verifyOtp(false);
        // The OTP ends in 9 and is wrong, so the answer carries code 607 and the PIN stays 1111.
        assertEquals("Invalid OTP\nError code : 607", awaitAnswer());
        assertEquals("1111", web.pin("91", MOBILE));
        // Checked after the whole reset, so none of its requests went over plain HTTP.
        assertEquals(List.of(), web.plainRequests());
    }

    @Test
    public void newNumberRegistersWithPinThenLogsInWithIt() {
        open("971", "559876543");
        // Forgot PIN on a valid UAE number asks the admin server whether the customer exists.
        click(R.id.forgot_password);
        // The number is unknown, so the user is told to register and then registers with PIN 5555.
        assertEquals("You need to register!", awaitAnswer());
        pin.setText("5555");
        rePin.setText("5555");
        click(R.id.register_but);
        verifyOtp(true);
        // Signed up with no promo code, so an empty one is stored.
        assertSignedIn("sub971559876543", "", "971", "559876543");

        open("971", "559876543");
        click(R.id.forgot_password);
        // Check-user shows a progress dialog; waiting for it to close lets its answer be applied
        // before `login_but` is checked.
        await("check-user", () -> !screen.progressDialog.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_but).getVisibility());
        pin.setText("9999");
        click(R.id.login_but);
        // 9999 differs from the registered 5555.
        assertEquals("Enter Correct Pin", awaitAnswer());
        pin.setText("5555");
        click(R.id.login_but);
        // After PIN login the stored promo code is BA6195, where sign-up had left it empty.
        assertSignedIn("sub971559876543", "BA6195", "971", "559876543");
    }
}
