/*
 * Checks the offer path of the launch. An "img" extra sends the launcher to the offer screen
 * without starting the service, and the image is fetched and shown asynchronously. Closing the
 * offer starts the launcher again with no extras, so the normal launch runs.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.R;
import org.robolectric.Robolectric;

public class OfferActivityTest extends AppTestCase {

    /** The system creates the manifest's providers at start; Robolectric leaves that to the test. */
    @Before
    public void createPicassoProvider() {
        // The authority is the app package followed by the library's suffix, as its manifest entry
        // declares.
        Robolectric.setupContentProvider(PicassoProvider.class, "org.norrira.com.squareup.picasso");
    }

    @Test
    public void launchWithOfferShowsItsImageAndCloseGoesBackIntoTheLaunch() {
        Intent launch = new Intent(app, LinphoneLauncherActivity.class).putExtra("img", "https://images.example/offer.png");
        Robolectric.buildActivity(LinphoneLauncherActivity.class, launch).setup();
        OfferActivity offer = follow(OfferActivity.class);
        assertNull(shadowOf(app).getNextStartedService());

        ImageView image = offer.findViewById(R.id.offer);
        await("the offer image", () -> image.getDrawable() != null);

        offer.findViewById(R.id.close_offer).performClick();
        Intent next = awaitStarted();
        assertEquals(LinphoneLauncherActivity.class.getName(), next.getComponent().getClassName());
        // The relaunch carries no extras, unlike the first launch with its "img" extra.
        assertNull(next.getExtras());
        assertTrue(offer.isFinishing());
    }
}
