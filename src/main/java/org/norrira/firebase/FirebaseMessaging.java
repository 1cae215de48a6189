/*
 * Turns each incoming push data message into a system notification that opens OfferActivity.
 * onMessageReceived stores the "message" and "img" payload values in fields, downloads the image
 * on the calling thread, then builds the notification with a channel on Android O and later, or
 * with the plain framework builder below that. Both show methods read messageText and imageUrl
 * from the fields to fill the intent extras, so those fields must be set before either is called.
 * Both post under notification id 0, so a newer message replaces the one already shown.
 */
package org.norrira.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.norrira.R;
import org.norrira.activities.OfferActivity;

public class FirebaseMessaging extends FirebaseMessagingService{

    /**
     * State shared between onMessageReceived and the show methods; each new message overwrites it,
     * and intent is rebuilt on every show.
     */
    String messageText = "";
    Intent intent;
    String imageUrl;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        messageText = message.getData().get("message");
        imageUrl = message.getData().get("img");
        // A download failure gives a null bitmap, and the notification is still built with that
        // null as its large icon and big picture.
        Bitmap bitmap = downloadBitmap(imageUrl);
        // NotificationChannel exists only from API 26 (O), so older devices take the channel-free
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            showOreoNotification(messageText, bitmap);
        }else{
            showNotification(messageText, bitmap);
        }
    }

    /**
     * Opens an HTTP connection to the URL and decodes the response body as an image. The stream is
     * closed by try-with-resources and the connection is released in finally, even when decoding
     * fails. A malformed URL or any other IOException is printed and yields null. decodeStream
     * also returns null when the bytes are not a decodable image.
     */
    public Bitmap downloadBitmap(String url) {

            try {
                URL fileUrl =new URL(url);
                HttpURLConnection conn= (HttpURLConnection)fileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        return null;

    }

    private void showOreoNotification(String messageText, Bitmap bitmap) {


        // CLEAR_TOP brings an existing OfferActivity forward and closes anything above it, rather
        // than stacking a copy. The extras carry the same text and image URL, so the activity can
        // show them.
        intent = new Intent(this, OfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("img", imageUrl);
        intent.putExtra("message", this.messageText);

        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification rewrites the extras
        // of the one shared pending intent. FLAG_ONE_SHOT lets that intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelID = "SKYTALK";
        String channelName = "Name";
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannel.getId());
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("SKYTALK");
        builder.setContentText(messageText);
        builder.setAutoCancel(true);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(bitmap);
        builder.setStyle(style);
        builder.setSound(defaultSound);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must be registered before notify, because on O and later a notification
        // whose channel id is unknown is not shown.
        manager.createNotificationChannel(notificationChannel);
        manager.notify(0, builder.build());

    }

    /**
     * Same content as the channel path, but built with the framework Notification.Builder, which
     * takes no channel on older releases.
     */
    private void showNotification(String messageText, Bitmap bitmap) {
        intent = new Intent(this, OfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("img", imageUrl);
        // Both paths pass the message text to OfferActivity.
        intent.putExtra("message", this.messageText);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(getApplicationContext())
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("SKYTALK")
                .setContentText(messageText)
                .setAutoCancel(true)
                .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap))
                .setSound(defaultSound)
                .setContentIntent(pendingIntent)
                .build();
        // OR-ing adds vibration while keeping any default bits the builder already set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        manager.notify(0, notification);
    }

}
