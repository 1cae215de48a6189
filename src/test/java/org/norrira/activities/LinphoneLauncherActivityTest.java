/*
 * Drives the launch screen through its outcomes. With no login it sets up the engine and tunnel
 * from the web config and opens Screen1, and with a login it opens the dialer. Missing
 * permissions, an outdated version, a bad tunnel answer or no network each stop it. The tests
 * grant the needed permissions first. They then play the system's part by creating the service
 * once its start intent is seen, because Robolectric records service starts without running them.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowAlertDialog;

public class LinphoneLauncherActivityTest extends AppTestCase {

    @Before
    public void grantPermissions() {
        // Five permissions are granted before every test; the permission test revokes one to force
        // the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Starts the launcher and plays the system's part: creates the service it starts. */
    private void launch() {
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        awaitServiceStart();
    }

    private void awaitServiceStart() {
        await("the service start", () -> {
            // Peeking leaves the intent queued, so later checks on started services still see it.
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(LinphoneService.class.getName());
        });
        startLinphoneService();
    }

    private static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void notSignedInLaunchSetsUpEngineAndTunnelThenOpensScreen1() {
        launch();
        Intent next = awaitStarted();
        assertEquals(Screen1.class.getName(), next.getComponent().getClassName());

        AppPreferences prefs = new AppPreferences(app);
        // Values from the web config answered during the launch were saved: the switch and admin
        // addresses and the tunnel id 3000.
        assertEquals("https://switch-api.example", prefs.getSwitchIpData().get("switchip"));
        assertEquals("https://admin-server.example", prefs.getBaseUrlData().get("baseurl"));
        assertEquals(3000, (int) prefs.getTunnelIdData().get("tunnelid"));
        for (PayloadType codec : CoreHolder.getCore().getAudioPayloadTypes()) {
            // The codec's MIME type is the failure message, and only G729 may be enabled.
            assertEquals(codec.getMimeType(), codec.getMimeType().equals("G729"), codec.enabled());
        }
        Config config = CoreHolder.getCore().getConfig();
        assertTrue(config.getBool("tunnel", "enabled", false));
        assertEquals("127.0.0.1", config.getString("tunnel", "host", null));
        assertEquals(443, config.getInt("tunnel", "port", 0));
        assertFalse(config.getBool("tunnel", "secondary", true));
    }

    @Test
    public void signedInLaunchOpensDialerWithBothTunnelsAndAServerChangeSignsOut() {
        AppPreferences prefs = new AppPreferences(app);
        prefs.saveLogin("1001", "secret", "5", "44", "7700900123", "true");
        // A second tunnel address and port in the config turn on the secondary tunnel with those
        // values.
        web.set("tunnelid", "4000");
        web.set("tunnelip2", "127.0.0.2");
        web.set("tunnelport2", "8443");
        launch();
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        Config config = CoreHolder.getCore().getConfig();
        assertTrue(config.getBool("tunnel", "secondary", false));
        assertEquals("127.0.0.1", config.getString("tunnel", "host", null));
        assertEquals("127.0.0.2", config.getString("tunnel", "host2", null));
        assertEquals(8443, config.getInt("tunnel", "port2", 0));

        // The last launch saw a new server; the config now answers is_newserver 0.
        prefs.setNewServer(true);
        // Relaunching with the new-server flag set signs out: country code and mobile number are
        // emptied, Screen1 opens and the flag is cleared.
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        assertEquals(Screen1.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("", prefs.getLoginData().get("CountryCode"));
        assertEquals("", prefs.getLoginData().get("MobNumber"));
        assertFalse(prefs.isNewServer());
    }

    @Test
    public void launchWithoutPermissionsAsksForThemAndGoesOnOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        LinphoneLauncherActivity launcher = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        // The request lists 9 permissions, though only RECORD_AUDIO was denied.
        awaitStarted(); // the system's permission dialog
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertEquals(9, asked.length);
        // The service is not started while permissions are unsettled.
        assertNull(shadowOf(app).peekNextStartedService());

        // Denied where the system asks no more: the dialog says where to allow them.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        launcher.onRequestPermissionsResult(1, asked, denied);
        assertEquals("Allow all the permissions in the app's settings, then start it again", awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A zero-filled array means every permission is granted, since PERMISSION_GRANTED is 0, so
        // the launch goes on to start the service.
        launcher.onRequestPermissionsResult(1, asked, new int[asked.length]);
        awaitServiceStart();
        startLinphoneService();
        assertEquals(Screen1.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void tooOldVersionBadTunnelAnswerAndNoNetworkEachStopWithADialog() {
        web.set("android_minimum_version", "99");
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        // A minimum version of 99 is above the installed one, so an update dialog appears and no
        // service is started.
        assertEquals("Update Available", awaitDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Version parts compare as numbers: 1.10 is newer than 1.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        web.set("android_minimum_version", "1.9");
        // An HTML page instead of a tunnel answer stops the launch with a warning dialog and opens
        // no next screen.
        web.set("tunnel_raw", "<html>Service Unavailable</html>");
        launch();
        assertEquals("Please try again later...", awaitDialogMessage());
        assertEquals("Norrira Warning!", dialogTitle());
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With no active network the launch stops with a no-internet dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        assertEquals("Please connect to Internet and try again", awaitDialogMessage());
        assertEquals("No Internet!", dialogTitle());
    }
}
