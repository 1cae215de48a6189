/*
 * Drives the dialer's status bar through one long scenario against the fake web server. It covers
 * the promo code, the registration state, the minutes balance and when it is visible, and the
 * country the balance is fetched for. The login and SIP-register flags stored in `AppPreferences`
 * decide what the screen shows. The activity's lifecycle is stepped through its
 * `ActivityController`, so values changed meanwhile are picked up on resume and restart. Minutes
 * arrive asynchronously, so each balance check waits with `await`.
 */
package org.norrira.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.norrira.navigation.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatusBarFragmentTest extends AppTestCase {

    @Test
    public void showsPromoRegistrationAndMinutesForTheChosenCountry() {
        startLinphoneService();
        AppPreferences preferences = new AppPreferences(app);
        // The final flag is saved as "false", matching the not-SIP-registered state the first
        // balance checks expect.
        preferences.saveLogin("7001", "secret", "5", "91", "9876543210", "false");
        preferences.setPromoCode("PROMO7");
        // The fake server keys minutes by subscriber and destination code; 91 matches the stored
        // country code, so the first fetch gets 42.
        web.setMinutes("7001", "91", 42);
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class).setup();
        DialerActivity dialer = controller.get();
        TextView status = dialer.findViewById(R.id.status_text);
        TextView balance = dialer.findViewById(R.id.creditbalance);
        assertEquals("PROMO7", ((TextView) dialer.findViewById(R.id.promocode)).getText().toString());
        // Until the engine reports registration, the status reads Registering.
        assertEquals("Registering", status.getText().toString());

        registerOnEngine("7001");
        assertEquals("Registered", status.getText().toString());

        // Not SIP-registered: the minutes are fetched but the balance stays hidden.
        await("the minutes", () -> balance.getText().toString().equals("42 mins"));
        assertEquals(View.GONE, balance.getVisibility());

        // Registered while away (as a recharge does): back on the screen, the balance shows.
        preferences.setSipRegister("true");
        // The flag changes while the dialer is already shown, so only this pause and resume can
        // turn the balance visible here.
        controller.pause().resume();
        assertEquals(View.VISIBLE, balance.getVisibility());
        await("minutes on resume", () -> balance.getText().toString().equals("42 mins"));
        // One country chooser shows: the flag and the arrow with their dialog, not the spinner.
        assertEquals(View.GONE, dialer.findViewById(R.id.country).getVisibility());
        web.setMinutes("7001", "8801", 7);
        dialer.findViewById(R.id.creditcountryflag).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView countries = dialog.findViewById(R.id.country_list);
        // Lets pending work on the main looper run so the list's rows exist before `getChildAt`
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bangladesh", ((TextView) countries.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // Row 1 was checked to be Bangladesh; code 8801 was given 7 minutes, so the balance must
        // read 7 mins and position 1 must be saved.
        countries.getChildAt(1).findViewById(R.id.item).performClick();
        await("minutes for Bangladesh", () -> balance.getText().toString().equals("7 mins"));
        assertEquals(1, preferences.getSelectedCountryPosition());

        // Away from the dialer and back: Bangladesh is still the destination fetched and shown.
        web.setMinutes("7001", "8801", 8);
        // The server's count is changed to 8 first, so seeing 8 mins proves a fresh fetch for
        // Bangladesh rather than the 7 shown before.
        controller.pause().stop().restart().start().resume();
        await("Bangladesh's minutes on return", () -> balance.getText().toString().equals("8 mins"));
        ImageView flag = dialer.findViewById(R.id.creditcountryflag);
        assertEquals(R.drawable.ban_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // The spinner reports Pakistan: its minutes, a fractional count, are fetched and rounded.
        web.setMinutes("7001", "9234", 2.6);
        Spinner spinner = dialer.findViewById(R.id.country);
        // The listener is called directly with position 2, which the test expects to mean Pakistan
        // with code 9234.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        await("minutes for Pakistan", () -> balance.getText().toString().equals("2.6 mins"));
        // 2.6 is shown as it is, while the stored SipBalance is rounded to 3.
        assertEquals("3", preferences.getLoginData().get("SipBalance"));
        assertEquals(R.drawable.pak_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }
}
