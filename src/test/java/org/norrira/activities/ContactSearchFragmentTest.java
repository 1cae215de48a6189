/*
 * Drives the dialer's contact list and search against an in-memory provider registered under the
 * contacts authority, which holds three contacts before the dialer opens. Helpers open the list,
 * type into the search field, and read a freshly bound row's text or highlighted span. Each UI
 * step idles the main looper so queued work has run first. A tapped row must fill the dial pad and
 * return to the dialer fragment.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.navigation.AppPreferences;
import org.robolectric.Robolectric;

public class ContactSearchFragmentTest extends AppTestCase {
    /** The phone's contacts: one in-memory table that runs each query's projection, selection and order as SQL. */
    public static class FakeContacts extends ContentProvider {
        /**
         * A null path gives an in-memory database; field initialization runs before onCreate,
         * which creates the table in it.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor lastQuery;

        @Override
        public boolean onCreate() {
            // Only these four columns exist, so the query's projection must name a subset of them
            // or SQLite fails the query.
            db.execSQL("create table data (display_name text, data1 text, photo_thumb_uri text, contact_id text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored: every query, whatever contacts table it names, reads this one
            // table with the caller's projection, selection, arguments and order.
            return lastQuery = db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("data", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private DialerActivity dialer;
    private FakeContacts contacts;

    @Before
    public void openDialer() {
        // Registers the provider under the contacts authority and calls its onCreate, so the app's
        // contact queries reach this table.
        contacts = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        // Each row is name, number and contact id; no photo is stored, so the photo column stays
        // null.
        String[][] rows = {{"Johanna Berg", "0091 98765 43210", "1"}, {"Anna Smith", "+44 20-7946", "2"}, {"Bob Jones", "5551234", "3"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("display_name", row[0]);
            values.put("data1", row[1]);
            values.put("contact_id", row[2]);
            contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
        startLinphoneService();
        new AppPreferences(app).saveLogin("7001", "secret", "5", "91", "9876543210", "false");
        dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
    }

    private ListView openContacts() {
        dialer.findViewById(R.id.contacts_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialer.findViewById(R.id.contacts_list);
    }

    private void type(String text) {
        ((EditText) dialer.findViewById(R.id.key)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate and bind a new row for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Highlighted part of a row's text view, or null. */
    private static String highlight(ListView list, int position, int id) {
        CharSequence text = ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText();
        if (!(text instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) text;
        // Only the first appearance span counts; the text it covers is what the search matched, in
        // the row's own case.
        TextAppearanceSpan[] spans = spanned.getSpans(0, text.length(), TextAppearanceSpan.class);
        return spans.length == 0 ? null : text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void listsSearchesHighlightsAndDialsAContact() {
        ListView list = openContacts();
        // All three contacts are listed in order of name, with Anna Smith first and Johanna Berg
        // last, although Johanna was stored first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Anna Smith", rowText(list, 0, R.id.name));
        assertEquals("Johanna Berg", rowText(list, 2, R.id.name));

        type("ANN");
        // The search ignores case: "ANN" matches inside "Johanna" and at the start of "Anna", but
        // not in "Bob Jones".
        assertEquals(2, list.getAdapter().getCount());
        // The search has no order: the provider's own (insertion) order.
        assertEquals("ann", highlight(list, 0, R.id.name));
        assertEquals("Ann", highlight(list, 1, R.id.name));
        // The search cursor must be closed once its rows are read.
        assertTrue(contacts.lastQuery.isClosed());

        type("zzz");
        TextView empty = dialer.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No search result!", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        type("98765");
        assertEquals(View.VISIBLE, list.getVisibility());
        // The test expects the stored "0091 98765 43210" to show as 919876543210, with spaces and
        // leading zeros dropped, and the typed digits highlighted in it.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("919876543210", rowText(list, 0, R.id.no));
        assertEquals("98765", highlight(list, 0, R.id.no));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DialerFragment);
        assertEquals("919876543210", ((TextView) dialer.findViewById(R.id.dial_number)).getText().toString());
        assertEquals(View.VISIBLE, dialer.hideableView.getVisibility());
    }

    @Test
    public void listsAllContactsAgainWhenClearedOrReopenedAfterASearch() {
        ListView list = openContacts();
        type("zzz");
        // Clearing the text must bring back the list that the empty result hid, with all three
        // rows.
        type("");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        type("bob");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Reopening after a result was picked starts again from the full list, not the last
        // search.
        ListView all = openContacts();
        assertEquals(3, all.getAdapter().getCount());

        // Tapped in the full list, "+44 20-7946" comes to the dialer as the search gives it, and is called.
        all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("44207946", ((TextView) dialer.findViewById(R.id.dial_number)).getText().toString());
        dialer.findViewById(R.id.btn_call).performClick();
        assertEquals(1, CoreHolder.getCore().getCalls().length);
    }
}
