/*
 * Tests the change-PIN screen in three parts: local checks of the three PIN fields, the server's
 * answer to a wrong and a right old PIN, and the send-log button. `submit` fills the old, new and
 * repeat fields, then presses update. `errors` joins the three hint views' errors into one string,
 * so a whole error state is asserted at once. Server answers arrive asynchronously and are read
 * with `awaitAnswer`. The fake web server is asked for the PIN it stores after each attempt.
 */
package org.norrira.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChangePinActivityTest extends AppTestCase {

    private ChangePinActivity open() {
        startLinphoneService();
        return Robolectric.buildActivity(ChangePinActivity.class).setup().get();
    }

    /**
     * All three fields are set before update is pressed, so each click validates a complete set;
     * an empty string leaves a field blank.
     */
    private static void submit(ChangePinActivity screen, String old, String pin, String repeat) {
        ((EditText) screen.findViewById(R.id.edt_otp01)).setText(old);
        ((EditText) screen.findViewById(R.id.edt_otp1)).setText(pin);
        ((EditText) screen.findViewById(R.id.edt_otp11)).setText(repeat);
        screen.findViewById(R.id.update).performClick();
    }

    /** The errors on the old, new and repeated PIN hints, null where none. */
    private static String errors(ChangePinActivity screen) {
        StringBuilder all = new StringBuilder();
        for (int id : new int[] {R.id.oldpinhint, R.id.pinhint, R.id.repinhint}) {
            CharSequence error = ((TextView) screen.findViewById(id)).getError();
            // `StringBuilder.append(Object)` writes "null" for a missing error, and each entry
            // ends with '|'. So a repeat-only error gives "null|null|Re-enter PIN|".
            all.append(error).append('|');
        }
        return all.toString();
    }

    @Test
    public void eachEmptyFieldAndMismatchShowOwnErrorAndClearTheOthers() {
        ChangePinActivity screen = open();
        submit(screen, "", "", "");
        // The first failing field gets its error and the other two are cleared.
        assertEquals("Enter you old PIN|null|null|", errors(screen));
        submit(screen, "1234", "", "");
        assertEquals("null|Enter you New PIN|null|", errors(screen));
        submit(screen, "1234", "5678", "");
        assertEquals("null|null|Re-enter PIN|", errors(screen));
        // The old PIN is checked first: with it empty, the 5678/5679 mismatch is not reported and
        // the repeat field's earlier error is cleared.
        submit(screen, "", "5678", "5679");
        assertEquals("Enter you old PIN|null|null|", errors(screen));
        submit(screen, "1234", "5678", "5679");
        assertEquals("null|null|PIN mismatch found|", errors(screen));
        // No dialog has been shown, since every submission above fails a local check.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverAnswersWrongAndRightOldPinAndOkayGoesToDialer() {
        // The saved login below holds the same country code and number, and the stored PIN is read
        // back by that pair.
        web.addAccount("44", "7700900123", "1234", "Norrira", "GA9999");
        new AppPreferences(app).saveLogin("sub1", "pw", "0", "44", "7700900123", "true");
        ChangePinActivity screen = open();

        // 9999 differs from the stored 1234, so the PIN must stay 1234.
        submit(screen, "9999", "5678", "5678");
        assertEquals("Old PIN is incorrect", awaitAnswer());
        assertEquals("1234", web.pin("44", "7700900123"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted to the main looper before the dialer start is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Forgets the first screen's dialogs so the latest dialog from here on is the second
        // screen's.
        ShadowAlertDialog.reset();
        // A fresh screen is built because the first one is finishing.
        screen = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        submit(screen, "1234", "5678", "5678");
        // With the right old PIN 1234, the server now stores 5678.
        assertEquals("PIN changed sucessfully!", awaitAnswer());
        assertEquals("5678", web.pin("44", "7700900123"));
        // No switch config stored: the admin server's default address is HTTPS too.
        assertEquals(List.of(), web.plainRequests());
    }

    @Test
    public void sendLogCopiesUploadedLogAddressAndOpensMailChooser() {
        ChangePinActivity screen = open();
        screen.findViewById(R.id.send_log).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The assertion's message is the copied text itself, so a failure shows what was copied.
        assertTrue(url, url.startsWith("file://"));
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the `ACTION_SEND` intent in `EXTRA_INTENT`, and the mail text must be
        // the same address as the clipboard.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(url, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
