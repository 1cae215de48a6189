/*
 * Checks how the push service turns a data message into a posted notification. `receive` builds
 * and creates the service through Robolectric and hands it a `RemoteMessage` whose payload holds
 * the message text and image address. It then reads notification id 0 back from the shadow
 * `NotificationManager`. The tests check the title, the text, the picture, and the pending intent
 * that opens `OfferActivity` with the same message and image as extras.
 */
package org.norrira.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.activities.OfferActivity;
import org.robolectric.Robolectric;

public class FirebaseMessagingTest extends AppTestCase {

    /**
     * Every read is of id 0, so the second offer in the first test passes only if its notification
     * is also posted under id 0.
     */
    private Notification receive(String text, String img) {
        FirebaseMessaging service = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // `Map.of` rejects null values, so both the text and the image address must be non-null
        // here.
        service.onMessageReceived(new RemoteMessage(Map.of("message", text, "img", img)));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void pushPostsNotificationWithPictureThatOpensTheOffer() {
        Notification notification = receive("50% off calls today", "https://images.example/offer.png");
        assertEquals("SKYTALK", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off calls today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the presence of a picture is checked, not its pixels.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OfferActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://images.example/offer.png", open.getStringExtra("img"));
        assertEquals("50% off calls today", open.getStringExtra("message"));

        // A second offer before the first is tapped: its notification opens its own image.
        Notification second = receive("Weekend bundle: 300 minutes", "https://images.example/weekend.png");
        // Each notification carries its own saved intent, so the image extra follows the newest
        // offer instead of keeping the first one's.
        assertEquals("https://images.example/weekend.png", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("img"));
    }

    @Test
    public void pushWhoseImageIsMissingStillPostsTheText() {
        // This address is expected to give no image, yet the notification is still posted with its
        // text and with no `EXTRA_PICTURE`.
        Notification notification = receive("Recharge now", "https://images.example/missing");
        assertEquals("Recharge now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
