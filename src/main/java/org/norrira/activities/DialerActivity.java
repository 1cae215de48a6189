/*
 * Builds the home screen and switches its content area between the dialer fragment and a contact
 * search. The history and keypad buttons toggle the dialer's keypad, and the contacts button
 * pushes a search over a copy of the list that loadContacts reads once and keeps in the contacts
 * field. A back-stack listener brings the bottom bar back with the dialer.
 */
package org.norrira.activities;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.norrira.R;
import org.norrira.fragments.StatusBarFragment;
import org.norrira.menu.SideMenuFragment;

/**
 * The signed-in home screen: the status bar on top, the dialer (or the contacts) below it, the
 * side menu in a drawer, and a bottom bar with the contacts, history and keypad buttons.
 */
public class DialerActivity extends GenericActivity {
    /**
     * The bottom bar; the contacts screen hides it and the dialer shows it again.
     */
    public View hideableView;
    public FloatingActionButton historyButton;
    public FloatingActionButton keypadButton;
    private ArrayList<Contact> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has set redirecting, no layout is set and every field here stays
        // null.
        if (redirecting) {
            return;
        }
        setContentView(R.layout.activity_dialer);
        hideableView = findViewById(R.id.hideable_view);
        historyButton = findViewById(R.id.history_button);
        keypadButton = findViewById(R.id.keypad_button);
        // The keypad button starts hidden, so at first only the history button shows; showKeypad
        // then swaps the two.
        keypadButton.hide();
        historyButton.setOnClickListener(view -> showKeypad(false));
        keypadButton.setOnClickListener(view -> showKeypad(true));
        // A copy: the contacts screen's search clears and refills the list it is given.
        findViewById(R.id.contacts_button).setOnClickListener(view -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ContactSearchFragment(new ArrayList<>(loadContacts()))).addToBackStack(null).commit());
        // Runs on every back-stack change, but it only ever makes the bar visible and never hides
        // it.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof DialerFragment) {
                hideableView.setVisibility(View.VISIBLE);
            }
        });

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores the ones it held.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.status_bar, new StatusBarFragment()).commit();
            SideMenuFragment sideMenu = new SideMenuFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.side_menu_container, sideMenu)
                    .replace(R.id.fragmentContainer, new DialerFragment())
                    .commit();
            sideMenu.bindDrawer((DrawerLayout) findViewById(R.id.drawer), (RelativeLayout) findViewById(R.id.side_menu));
        }
    }

    private void showKeypad(boolean show) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // With any other fragment in the container, such as the contact search, both buttons do
        // nothing.
        if (fragment instanceof DialerFragment) {
            ((DialerFragment) fragment).keypadLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            (show ? keypadButton : historyButton).hide();
            (show ? historyButton : keypadButton).show();
        }
    }

    /**
     * The phone's contacts with a number, read once: name, number (in the search's dialable form) and photo.
     */
    private ArrayList<Contact> loadContacts() {
        // Later calls return the same list, so contacts added to the phone afterwards are not seen
        // while this activity lives.
        if (contacts != null) {
            return contacts;
        }
        contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
        // Rows come sorted by display name, and the column indexes 0, 1 and 2 below follow the
        // projection's order.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setName(cursor.getString(0));
                contact.setNumber(ContactSearchFragment.dialable(cursor.getString(1)));
                contact.setImage(photo(cursor.getString(2)));
                // Rows equal to one already kept, as judged by Contact's equals, are skipped.
                if (!contacts.contains(contact)) {
                    contacts.add(contact);
                }
            }
        } catch (RuntimeException e) {
            // The rows read before the failure stay in the cached list and are returned as they
            // are.
            android.util.Log.e("DialerActivity", "contacts not readable", e);
        }
        return contacts;
    }

    private Bitmap photo(String uri) {
        try {
            // A null URI or any failure to load the photo leaves the contact without an image.
            return uri == null ? null : MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(uri));
        } catch (Exception e) {
            return null;
        }
    }
}
