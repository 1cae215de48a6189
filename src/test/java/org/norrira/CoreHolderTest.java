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
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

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

        Core core = CoreHolder.getCore();
        core.addAuthInfo(new AuthInfo("alice", "secret", "127.0.0.1"));
        ProxyConfig config = core.createProxyConfig();
        config.setIdentityAddress(core.createAddress("sip:alice@127.0.0.1"));
        config.enableRegister(true);
        core.addProxyConfig(config);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sipregistered"), heard);

        core.clearProxyConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sipregistered", "sipunregistered"), heard);
    }
}
