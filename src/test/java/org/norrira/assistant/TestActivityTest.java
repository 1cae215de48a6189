/*
 * Exercises the recharge screen: voucher input and the server's answers, and leaving by back or
 * sign-up. It also covers a hold message shown while a tunnel config and promo code are stored,
 * and a hidden mode that registers the stored account on the engine. The open helpers build the
 * screen from an intent, starting the service first when no intent is given. The recharge helper
 * types a voucher and presses register. Answers arrive asynchronously, so toasts, dialogs and
 * started activities are awaited.
 */
package org.norrira.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.norrira.AppTestCase;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.Screen1;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TestActivityTest extends AppTestCase {
    /**
     * Dialog message shown on each blocked exit while the tunnel and promo hold is stored.
     */
    private static final String HOLD = "Registration in progress";

    private TestActivity open(Intent intent) {
        return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
    }

    private TestActivity open() {
        startLinphoneService();
        return open(new Intent(app, TestActivity.class));
    }

    private void recharge(TestActivity screen, String voucher) {
        ((EditText) screen.findViewById(R.id.voucher)).setText(voucher);
        screen.findViewById(R.id.register).performClick();
    }

    private void awaitToast(String text) {
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyVoucherShowsError() {
        TestActivity screen = open();
        // A voucher of only spaces is treated as empty and set as the field's error.
        recharge(screen, "  ");
        assertEquals("please enter the vouchercode!", ((EditText) screen.findViewById(R.id.voucher)).getError().toString());
    }

    @Test
    public void rechargeAnswersInvalidInactiveAndSuccessToDialer() {
        new AppPreferences(app).saveLogin("sub1", "pw", "0", "44", "7700900123", "false");
        // ACTIVE answers 200 and OLD 405, which the screen reports as success and an inactive
        // voucher; UNKNOWN is not set up.
        web.setVoucher("ACTIVE", 200);
        web.setVoucher("OLD", 405);
        TestActivity screen = open();

        recharge(screen, "UNKNOWN");
        awaitToast("Invalid Voucher");
        recharge(screen, "OLD");
        awaitToast("Inactive Voucher");
        // Neither failure leaves the screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The billing server fails: the wait ends with a message.
        web.set("down", "/api/v1/voucher/recharge");
        recharge(screen, "ACTIVE");
        assertEquals("Please try after sometime...", awaitAnswer());
        // Clears the outage so the next recharge reaches the server.
        web.set("down", null);

        recharge(screen, "ACTIVE");
        awaitToast("Recharge was successful");
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // Success opens the dialer and closes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backGoesToDialerUnlessTheTunnelAndPromoHoldIsStored() {
        TestActivity screen = open();
        screen.onBackPressed();
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());

        AppPreferences preferences = new AppPreferences(app);
        // Storing a tunnel config and a promo code together makes a newly opened screen block
        // every exit: system back, its back button and even a successful recharge show the hold
        // message and start nothing.
        preferences.saveTunnelConfig(1, 443, "127.0.0.1", 524541);
        preferences.setPromoCode("GA1200");
        web.setVoucher("ACTIVE", 200);
        screen = open(new Intent(app, TestActivity.class));

        screen.onBackPressed();
        assertEquals(HOLD, awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        screen.findViewById(R.id.back).performClick();
        assertEquals(HOLD, awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        recharge(screen, "ACTIVE");
        awaitToast("Recharge was successful");
        assertEquals(HOLD, awaitDialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hiddenModeRegistersStoredAccountAndStatusBarShowsBalance() {
        AppPreferences preferences = new AppPreferences(app);
        preferences.saveLogin("sub1", "pw", "0", "44", "7700900123", "false");
        web.setMinutes("sub1", "91", 42);
        startLinphoneService();
        Core core = CoreHolder.getCore();
        // Transport types "0", "1" and "2" map to UDP, TCP and TLS on the account's identity
        // address.
        String[] types = {"0", "1", "2"};
        TransportType[] transports = {TransportType.Udp, TransportType.Tcp, TransportType.Tls};
        for (int i = 0; i < types.length; i++) {
            preferences.saveSipConfig("127.0.0.1", "5060", types[i]);
            open(new Intent(app, TestActivity.class).putExtra("hide", "true"));
            Address identity = core.getDefaultProxyConfig().getIdentityAddress();
            assertEquals("sub1@127.0.0.1", identity.getUsername() + "@" + identity.getDomain());
            assertEquals(transports[i], identity.getTransport());
            assertEquals(RegistrationState.Ok, core.getDefaultProxyConfig().getState());
        }
        // Once queued main-thread work runs, the registration flag is stored as "true".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", preferences.getLoginData().get("SipRegister"));

        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        TextView balance = dialer.findViewById(R.id.creditbalance);
        // The dialer's status bar fetches the balance for the stored subscriber and shows the 42
        // minutes set above.
        await("the balance", () -> "42 mins".equals(balance.getText().toString()));
        assertEquals(View.VISIBLE, balance.getVisibility());
    }

    @Test
    public void signUpAgainClearsLoginAndOpensScreen1() {
        AppPreferences preferences = new AppPreferences(app);
        preferences.saveLogin("sub1", "pw", "0", "44", "7700900123", "true");
        TestActivity screen = open();

        screen.findViewById(R.id.signup).performClick();
        // The sign-up button asks for confirmation first; the positive button clears the login's
        // country code and mobile number and opens Screen1.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to signup ?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", preferences.getLoginData().get("CountryCode"));
        assertEquals("", preferences.getLoginData().get("MobNumber"));
        follow(Screen1.class);
    }
}
