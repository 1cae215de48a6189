/*
 * Checks that the engine's account registration is announced to the app as broadcasts. A receiver
 * collects the action of each intent it hears. Registering an account should add only
 * "sipregistered", and clearing the account's proxy config should then add "sipunregistered" after
 * it.
 */
package org.norrira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreHolderTest extends AppTestCase {

    @Test
    public void registrationSendsSipRegisteredAndItsEndSipUnregistered() {
        startLinphoneService();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("sipregistered");
        filter.addAction("sipunregistered");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        registerOnEngine("alice");
        // Broadcasts are delivered on the main looper, so its queued work must run before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sipregistered"), heard);

        CoreHolder.getCore().clearProxyConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sipregistered", "sipunregistered"), heard);
    }
}
