package org.norrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.norrira.web.WebStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric with the web stand-in answering its servers. The test plays the
 * system: it creates the services and activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected WebStandIn web;
    protected Application app;
    private ServiceController<LinphoneService> service;

    @Before
    public void startWeb() {
        web = WebStandIn.start();
        web.reset();
        app = (Application) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Creates LinphoneService, as the system would for the app's startService. */
    protected void startLinphoneService() {
        service = Robolectric.buildService(LinphoneService.class).create();
    }

    /** Registers a complete account on the engine as its default one. */
    protected void registerOnEngine(String username) {
        Core core = CoreHolder.getCore();
        core.addAuthInfo(new AuthInfo(username, "secret", "127.0.0.1"));
        ProxyConfig account = core.createProxyConfig();
        account.setIdentityAddress(core.createAddress("sip:" + username + "@127.0.0.1"));
        account.enableRegister(true);
        core.addProxyConfig(account);
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 20 s). */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity and returns the intent. */
    protected Intent awaitStarted() {
        Intent[] started = new Intent[1];
        await("a started activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the app to start the given activity, then creates and shows it. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent intent = awaitStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for an alert dialog and returns its message. */
    protected String awaitDialogMessage() {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog other than a progress dialog, the answer to a request, and returns its message. */
    protected String awaitAnswer() {
        await("the answer", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return awaitDialogMessage();
    }
}
