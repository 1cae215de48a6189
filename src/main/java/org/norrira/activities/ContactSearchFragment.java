/*
 * Shows the device's phone contacts in a list with a search box, and opens the dialer for a tapped
 * contact. Every keystroke queries the contacts provider again and refills the shared contacts
 * list with the matches, shown through ContactListAdapter, which bolds the matched text. Clearing
 * the box restores the full list captured at construction, shown through ContactAdapter. Most
 * state is held in static fields, so onCreateView must run before showAllContacts or a search
 * touches the views. Tapping a row stores its number in preferences, empties the back stack and
 * replaces the container with a DialerFragment that carries the number.
 */
package org.norrira.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.hdodenhof.circleimageview.CircleImageView;

import org.norrira.R;
import org.norrira.navigation.AppPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactSearchFragment extends Fragment {
    static Cursor cursor;
    static TextView emptyView;
    static ContactAdapter adapter;
    static ContentResolver contentResolver;
    static Context context;
    static ListView contactsList;
    /**
     * contacts is the list both adapters display and the click listener indexes. allContacts is
     * the full snapshot that showAllContacts restores from.
     */
    static ArrayList<Contact> contacts = new ArrayList<>();
    static ArrayList<Contact> allContacts = new ArrayList<>();
    EditText searchBox;
    AppPreferences preferences;
    /**
     * This is the last query searched. ContactListAdapter reads it to find the span to highlight,
     * and it is null until the first search.
     */
    String searchText;

    public ContactSearchFragment(ArrayList<Contact> contactList) {
        // contacts becomes the caller's own list object, so clearing it during a search also
        // empties that list. allContacts is a separate copy, so the full set survives searches.
        this.contacts = contactList;
        allContacts = new ArrayList<>(contactList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // contactsList is only set once onCreateView has inflated the layout. Calling showAllContacts
        // before that would dereference a null list.
        if (contactsList != null)
            showAllContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null)
            cursor.close();
    }

    // inflates the contacts layout and wires up the search box and the list
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts, container, false);

        // Stored statically because searchContacts uses it to load thumbnail bitmaps.
        contentResolver = getActivity().getContentResolver();

        contactsList = (ListView) rootView.findViewById(R.id.contacts_list);
        searchBox = (EditText) rootView.findViewById(R.id.key);
        emptyView = (TextView) rootView.findViewById(R.id.empty);


        context = getActivity();

        // Keeps the soft keyboard shown while this fragment is displayed.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        preferences = new AppPreferences(getActivity());

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Tints the search box background while it has focus, and the else branch
                    // removes the tint.
                    searchBox.getBackground().setColorFilter(getResources().getColor(R.color.light_grey_color), PorterDuff.Mode.SRC_IN);
                } else {
                    searchBox.getBackground().clearColorFilter();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any non-empty text runs the provider query again. An empty box shows the full
                // list without querying.
                if (s.length() != 0) {
                    searchContacts(s.toString());
                } else {
                    showAllContacts();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView,
                                    int position, long id) {
                    Log.e("search","here---------------- listener");

                    // position indexes whatever list is currently shown. That list is always
                    // contacts, whether it holds search results or all contacts, because both
                    // adapters are built on it.
                    String number = contacts.get(position).getNumber();
                    // Preferences get the number with spaces removed, while the dialer's arguments
                    // get it as listed. For example, "44 20 1234" is stored as "44201234".
                    String storedNumber = number.replace(" ", "");
                    preferences.setSelectedNumber(storedNumber);
                    Bundle bundle = new Bundle();
                    bundle.putString("number", number);

                    Fragment dialerFragment = new DialerFragment();
                    dialerFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // clear the back stack
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Hide the soft keyboard
                    // The keyboard is hidden using the clicked row's window token.
                    imm.hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
                    // The dialer replaces this fragment in fragmentContainer, and the transaction
                    // is added to the back stack that was just cleared.
                    ft.replace(R.id.fragmentContainer, dialerFragment);
                    ft.addToBackStack(null);
                    ft.commit();
            }
        });
        contactsList.setFastScrollEnabled(true);
        return rootView;
    }

    public void searchContacts(String searchQuery) {
        // A query containing an apostrophe is skipped entirely, so the list and the empty view
        // stay as they were.
        if (!searchQuery.contains("\'")) {
            String queryString = "%" + searchQuery.replaceAll("\'", "\'") + "%";

            searchText = searchQuery;
            // Matches rows whose display name or phone number contains the typed text anywhere.
            // For example, "an" matches "Joanna".
            String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like\'%" + queryString
                    + "%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " like\'%" + queryString + "%'";
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

            // The query runs over the Phone data rows, so a contact with several numbers yields
            // one row per number.
            Cursor cursor = getActivity().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            projection, selection, null, null);

            if (cursor != null) {

                Log.e("count", "" + cursor.getCount());
                // With zero matches the list is hidden and the message is shown. The contacts list
                // itself is left unchanged in that case.
                if (cursor.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);

                    emptyView.setText("No search result!");
                } else {
                    emptyView.setVisibility(View.GONE);
                    contactsList.setVisibility(View.VISIBLE);

                    // The shared list is cleared in place; showAllContacts refills it with
                    // allContacts.
                    contacts.clear();

                    while (cursor.moveToNext()) {
                        Bitmap image = null;
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String number = dialable(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        // On IOException image stays null, so the row falls back to the default
                        // image.
                        try {
                            if (imageUri != null) {
                                // The thumbnail is decoded into a full Bitmap for every matching
                                // row on every keystroke.
                                image = MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(imageUri));
                            } else {
                                Log.e("No Image Thumb", "--------------");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Contact contact = new Contact();
                        contact.setImage(image);
                        contact.setName(name);
                        contact.setNumber(number);
                        contact.setId(id);
                        contact.setSelected(false);

                        // A contact is added only if Contact's equals finds no equal entry already
                        // in the list.
                        if (!contacts.contains(contact)) {
                            contacts.add(contact);
                        }
                    }

                    // A new adapter is set for each search. searchText has already been assigned
                    // above, so it is non-null when rows are drawn.
                    ContactListAdapter adapter = new ContactListAdapter(contacts, getActivity());
                    contactsList.setAdapter(adapter);
                }
                // The rows are copied into contacts, so each keystroke's cursor is closed here.
                cursor.close();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A contact's number in the form the engine can call; the full list and the search give numbers
     * in this form.
     */
    static String dialable(String number) {
        // Removes all whitespace and every '+', ',' and '-' character. For example, "+44 20-1234"
        // becomes "44201234".
        number = number.replaceAll("\\s+", "").replaceAll("[+,-]", "");
        try {
            // A leading "00" is dropped, so "0044201234" becomes "44201234". A number shorter than
            // two characters makes substring throw, and the catch returns it unchanged.
            if (number.substring(0, 2).equals("00")) {
                number = number.substring(2);
            }
        } catch (Exception e) {

        }
        return number;
    }

    public void showAllContacts() {
        // context is the static value captured in onCreateView, so onCreateView must have run first.
        contacts.clear();
        contacts.addAll(allContacts);
        emptyView.setVisibility(View.GONE);
        contactsList.setVisibility(View.VISIBLE);
        // The full list is shown through ContactAdapter rather than ContactListAdapter.
        adapter = new ContactAdapter(contacts, context);
        contactsList.setAdapter(adapter);
        ((DialerActivity) getActivity()).hideableView.setVisibility(View.INVISIBLE);
        // Along with hiding DialerActivity's hideableView, this clears FLAG_NOT_TOUCHABLE so the
        // window accepts touches again. The cast before it requires the host activity to be a
        // DialerActivity.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Draws search results. Each row gets the contact's thumbnail or a default image, a checkbox
     * set from its selected flag, and a bold green span over the part of the name and number that
     * matches searchText.
     */
    public class ContactListAdapter extends BaseAdapter {
        public List<Contact> contacts;
        Context context;
        ContactAdapter.ViewHolder holder;

        private ArrayList<Contact> contactsCopy;

        public ContactListAdapter(List<Contact> contacts, Context context) {
            // Keeps the list passed in, not a copy, so later changes to the shared contacts list
            // show up in getCount and getView.
            this.contacts = contacts;
            this.context = context;

            // copy all the contacts into a separate list
            this.contactsCopy = new ArrayList<Contact>();

            this.contactsCopy.addAll(this.contacts);
        }

        @Override
        public int getCount() {
            return this.contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row is inflated only when the list view has none to recycle. The holder is rebuilt
            // either way.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.contactsview, null);
                Log.e("Inside", "here--------------------------- In view1");
            } else {
                Log.e("Inside", "here--------------------------- In view2");
            }

            // A new holder is filled on every call and kept only in the holder field. The view's
            // tag is set to the Contact, not to the holder.
            holder = new ContactAdapter.ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.check = (CheckBox) view.findViewById(R.id.check);
            holder.number = (TextView) view.findViewById(R.id.no);
            holder.image = (CircleImageView) view.findViewById(R.id.image);
            holder.root = (LinearLayout) view.findViewById(R.id.root);

            Contact contact = contacts.get(i);
            boolean selected = contact.getSelected();

            holder.check.setChecked(selected);


            if (contact.getImage() != null) {
                try {
                    holder.image.setImageBitmap(contact.getImage());
                } catch (Exception e) {
                    // If setting the bitmap throws, the row falls back to the default image.
                    holder.image.setImageResource(R.drawable.instead_user);
                }
            } else {
                holder.image.setImageResource(R.drawable.instead_user);
            }
            Log.e("Image Thumb", "--------------" + contact.getImage());
            // For example, name "Joanna" and searchText "an" give startIndex 2 and endIndex 4, so
            // "an" is shown bold in green. Both strings are lowercased with Locale.US first, so
            // the match ignores case.
            int startIndex = contact.getName().toLowerCase(Locale.US).indexOf(searchText.toLowerCase(Locale.US));
/*
         if user has entered something in the search box, then we have to format the matching sub string from the content.*/
            int endIndex = startIndex + searchText.length();
            /*if the entered text is found within the content, the startIndex will be zero or a positive number.
             If it is not found, it will be -1.*/
            if (startIndex != -1) {
                Spannable spannable = new SpannableString(contact.getName());
                ColorStateList highlightColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#16613F")});
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null);
                spannable.setSpan(highlightSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.name.setText(spannable);
            } else {
                holder.name.setText(contact.getName());
            }

            // The number is matched the same way, but against the number as dialable left it.
            // Typing "+44" therefore still finds the row through the provider, yet no span is
            // drawn, because the stored number has lost its '+'.
            int numberStartIndex = contact.getNumber().toLowerCase(Locale.US)
                    .indexOf(searchText.toLowerCase(Locale.US));
/*
         if user has entered something in the search box, then we have to format the matching sub string from the content.*/
            int numberEndIndex = numberStartIndex + searchText.length();
            /*if the entered text is found within the content, the startIndex will be zero or a positive number.
             If it is not found, it will be -1.*/
            if (numberStartIndex != -1) {
                Spannable spannable = new SpannableString(contact.getNumber());
                ColorStateList highlightColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#16613F")});
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null);
                spannable.setSpan(highlightSpan, numberStartIndex, numberEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.number.setText(spannable);
            } else {
                holder.number.setText(contact.getNumber());
            }

            view.setTag(contact);
            // Rows alternate tints: even positions get #F1F1F1 and odd positions a translucent
            // grey.
            if (i % 2 == 0) {
                holder.root.setBackgroundColor(Color.parseColor("#F1F1F1"));
            } else {
                holder.root.setBackgroundColor(Color.parseColor("#2EF0F0F0"));
            }
            return view;
        }

    }
}
