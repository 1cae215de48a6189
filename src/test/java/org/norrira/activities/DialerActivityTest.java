/*
 * Exercises the dialer screen with the engine running and a login stored: keypad editing, placing
 * and hanging up a call, the call history list, and the upgrade of an old history database. The
 * activity controller is kept so a test can pause and resume the screen, which makes it reload.
 * Rows are read by binding fresh views from the history list's adapter.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.core.Call;
import org.norrira.AppTestCase;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.call.CallOutgoingActivity;
import org.norrira.navigation.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialerActivityTest extends AppTestCase {
    private ActivityController<DialerActivity> controller;
    private DialerActivity dialer;

    /** Signed in with the engine running, as after sign-in. */
    private void openDialer(String sipRegister) {
        startLinphoneService();
        new AppPreferences(app).saveLogin("1001", "secret", "0", "91", "9876543210", sipRegister);
        controller = Robolectric.buildActivity(DialerActivity.class).setup();
        dialer = controller.get();
    }

    private void press(int... ids) {
        for (int id : ids) {
            dialer.findViewById(id).performClick();
        }
    }

    private EditText number() {
        return dialer.findViewById(R.id.dial_number);
    }

    private View row(int position) {
        ListView history = dialer.findViewById(R.id.historyView);
        return history.getAdapter().getView(position, null, history);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keypadInsertsAtCursorAndEraseDeletesBeforeIt() {
        openDialer("false");
        // Each key appends at the cursor, which starts at the end, giving "1230*#".
        press(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_zero, R.id.btn_asteric, R.id.btn_hash);
        assertEquals("1230*#", number().getText().toString());
        // With the cursor after "1", the 9 goes in there and the cursor moves past it, so two
        // erases remove "9" and then "1", leaving "230*#".
        number().setSelection(1);
        press(R.id.btn_9);
        assertEquals("19230*#", number().getText().toString());
        press(R.id.btn_del, R.id.btn_del);
        assertEquals("230*#", number().getText().toString());
        // A long press on erase clears the whole number.
        dialer.findViewById(R.id.btn_del).performLongClick();
        assertEquals("", number().getText().toString());

        View keypad = dialer.findViewById(R.id.dial_pad_layout);
        press(R.id.history_button);
        assertEquals(View.GONE, keypad.getVisibility());
        press(R.id.keypad_button);
        assertEquals(View.VISIBLE, keypad.getVisibility());
    }

    @Test
    public void callStartsInEngineOpensCallScreenAndIsRecorded() {
        openDialer("false");
        press(R.id.btn_call);
        assertEquals(0, CoreHolder.getCore().getCalls().length);
        assertNull(shadowOf(app).getNextStartedActivity());

        press(R.id.btn_four, R.id.btn_four, R.id.btn_7, R.id.btn_1);
        long before = System.currentTimeMillis();
        press(R.id.btn_call);
        // The call is already ringing when the button's click returns, and the call screen shows
        // its remote URI and state name.
        Call call = CoreHolder.getCore().getCalls()[0];
        assertEquals(Call.State.OutgoingRinging, call.getState());
        CallOutgoingActivity screen = follow(CallOutgoingActivity.class);
        assertEquals(call.getRemoteAddress().asStringUriOnly(), ((TextView) screen.findViewById(R.id.call_address)).getText().toString());
        assertEquals("OutgoingRinging", ((TextView) screen.findViewById(R.id.call_state)).getText().toString());
        screen.findViewById(R.id.hang_up).performClick();
        assertEquals(0, CoreHolder.getCore().getCalls().length);
        assertTrue(screen.isFinishing());

        // Pausing and resuming makes the dialer reload its history, which now holds the call just
        // made.
        controller.pause().resume();
        View row = row(0);
        assertEquals("4471", text(row, R.id.name_rec));
        assertEquals("4471", text(row, R.id.phone_rec));
        // The saved time is in milliseconds and is taken during the call button's click, so it
        // lies between the two clock readings.
        long recorded = Long.parseLong(new CallHistoryDbHelper(app).getCallHistory().get(0).getDateAndTime());
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis());
        // The row splits the formatted time at the comma: the date part keeps its trailing space
        // and the time part loses all its spaces.
        String time = DialerFragment.formatDate(recorded, "dd-MM-yyyy , hh:mm:ssa");
        assertEquals(time.split(",")[0], text(row, R.id.date));
        assertEquals(time.split(",")[1].replace(" ", ""), text(row, R.id.time));
    }

    @Test
    public void historyShowsNewestFirstTapDialsAndDeleteAsksFirst() {
        CallHistoryDbHelper db = new CallHistoryDbHelper(app);
        db.saveCall(new Credentials("Ann", "1700000000000", "4471", ""));
        db.saveCall(new Credentials("Bob", "1700000900000", "4472", ""));
        openDialer("false");
        // Bob was saved second with the later time, so his row is first.
        assertEquals("Bob", text(row(0), R.id.name_rec));
        assertEquals("Ann", text(row(1), R.id.name_rec));

        // Tapping a row's contact area copies its number into the dial field.
        row(1).findViewById(R.id.contact_select_layout).performClick();
        assertEquals("4471", number().getText().toString());

        // Delete asks first; after the positive button the row goes away later, so the test waits
        // for the count to drop.
        row(0).findViewById(R.id.del).performClick();
        assertEquals("Do you want to remove this item?", awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView history = dialer.findViewById(R.id.historyView);
        await("the row removed", () -> history.getAdapter().getCount() == 1);
        assertEquals("Ann", text(row(0), R.id.name_rec));
        assertEquals(1, db.getCallHistory().size());
    }

    @Test
    public void returningToDialerDuringCallReopensItsScreen() {
        openDialer("false");
        press(R.id.btn_7, R.id.btn_call);
        // While a call is up, resuming the dialer sends the user straight back to its call screen.
        assertEquals(CallOutgoingActivity.class.getName(), awaitStarted().getComponent().getClassName());
        controller.pause().resume();
        assertEquals(CallOutgoingActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void upgradingOldHistoryDatabaseEmptiesItAndResetsPreferences() {
        // Creates the "duke" database at version 3 with the old CallHistory columns and one row,
        // and closes it so the dialer's helper opens and upgrades the file itself.
        new SQLiteOpenHelper(app, "duke", null, 3) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE CallHistory(id1 INTEGER PRIMARY KEY,number TEXT,url TEXT,dateandtime TEXT,name TEXT)");
                db.execSQL("INSERT INTO CallHistory(number,url,dateandtime,name) VALUES(?,?,?,?)",
                        new Object[]{"4471", "", "1700000000000", "Ann"});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();
        AppPreferences prefs = new AppPreferences(app);
        prefs.saveSwitchConfig(1, 8443, "https://switch-api.example", "7", "https://admin-server.example");

        openDialer("true");
        // Opening the dialer runs the upgrade: the old row is gone, the saved switch address is
        // replaced, and the registration flag saved as "true" reads "false".
        assertEquals(0, ((ListView) dialer.findViewById(R.id.historyView)).getAdapter().getCount());
        assertEquals("203.0.113.20", prefs.getSwitchIpData().get("switchip"));
        assertEquals("false", prefs.getLoginData().get("SipRegister"));
    }
}
