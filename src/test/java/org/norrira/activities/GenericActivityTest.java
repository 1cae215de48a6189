/*
 * Checks the dialer's start gate. Without a ready service it opens the launcher and finishes. With
 * the service running it passes the display rotation to the engine, which is expected as 270 for
 * ROTATION_90.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.CoreHolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;

public class GenericActivityTest extends AppTestCase {

    @Test
    public void redirectsToLauncherUntilServiceIsReadyThenPassesRotationToEngine() {
        DialerActivity early = Robolectric.buildActivity(DialerActivity.class).setup().get();
        assertEquals(LinphoneLauncherActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(early.isFinishing());

        startLinphoneService();
        // Set before the second activity is built, since the rotation is read during its setup.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Robolectric.buildActivity(DialerActivity.class).setup();
        assertEquals(270, CoreHolder.getCore().getDeviceRotation());
    }
}
