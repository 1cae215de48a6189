package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.linphone.core.Config;
import org.linphone.core.PayloadType;
import org.norrira.AppTestCase;
import org.norrira.CoreHolder;
import org.norrira.LinphoneService;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.Screen1;
import org.robolectric.Robolectric;

public class LinphoneLauncherActivityTest extends AppTestCase {

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Starts the launcher and plays the system's part: creates the service it starts. */
    private void launch() {
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        await("the service start", () -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(LinphoneService.class.getName());
        });
        startLinphoneService();
    }

    @Test
    public void notSignedInLaunchSetsUpEngineAndTunnelThenOpensScreen1() {
        launch();
        Intent next = awaitStarted();
        assertEquals(Screen1.class.getName(), next.getComponent().getClassName());

        AppPreferences prefs = new AppPreferences(app);
        assertEquals("https://switch-api.example", prefs.getSwitchIpData().get("switchip"));
        assertEquals("http://admin-server.example", prefs.getBaseUrlData().get("baseurl"));
        assertEquals(3000, (int) prefs.getTunnelIdData().get("tunnelid"));
        for (PayloadType codec : CoreHolder.getCore().getAudioPayloadTypes()) {
            assertEquals(codec.getMimeType(), codec.getMimeType().equals("G729"), codec.enabled());
        }
        Config config = CoreHolder.getCore().getConfig();
        assertTrue(config.getBool("tunnel", "enabled", false));
        assertEquals("127.0.0.1", config.getString("tunnel", "host", null));
        assertEquals(443, config.getInt("tunnel", "port", 0));
        assertFalse(config.getBool("tunnel", "secondary", true));
    }
}
