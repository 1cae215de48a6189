package org.norrira.views;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.norrira.CoreHolder;
import org.norrira.activities.CallHistoryDbHelper;
import org.norrira.activities.Credentials;
import org.norrira.call.CallOutgoingActivity;
import org.norrira.navigation.AppPreferences;

/**
 * Calls the number in its address field through the engine, records the call in the history and
 * opens the outgoing-call screen. An empty field places nothing.
 */
public class CallButton extends ImageView implements View.OnClickListener {
    private AddressText address;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        String number = address.getText().toString().trim();
        Core core = CoreHolder.getCore();
        if (number.isEmpty() || core == null) {
            return;
        }
        // A bare number goes to the SIP server of the default account, or the stored one.
        ProxyConfig account = core.getDefaultProxyConfig();
        String domain = account != null ? account.getDomain() : new AppPreferences(getContext()).getSipConfig().get("sipip");
        if (core.invite(number.contains("@") ? number : number + "@" + domain) == null) {
            return;
        }
        String name = number;
        String photo = "";
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = getContext().getContentResolver().query(lookup, new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                photo = cursor.getString(1) == null ? "" : cursor.getString(1);
            }
        } catch (RuntimeException e) {
            // Without the contacts permission or provider the number stands as the name.
        }
        new CallHistoryDbHelper(getContext()).saveCall(new Credentials(name, String.valueOf(System.currentTimeMillis()), number, photo));
        getContext().startActivity(new Intent(getContext(), CallOutgoingActivity.class));
    }
}
