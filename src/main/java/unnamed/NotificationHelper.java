package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import de.miralor.applike.TrackingActivity;
import de.miralor.applike.utils.DeviceUtils;

import online.appstation.app.R;

/**
 * Posts the app's notifications.
 */
public class NotificationHelper {

    private static final String PROMOTION_CHANNEL_ID = "app_promotion";

    /**
     * Shows the promoted app's title and text with both images; a tap starts TrackingActivity on
     * the app's tracking link, with the app's details so that the app is tracked.
     */
    public static void createAppPromotionNotification(Context context, Bitmap smallImage, Bitmap bigImage, PromotedApp promotedApp, String appJson) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name, so each call may do it.
        notificationManager.createNotificationChannel(new NotificationChannel(PROMOTION_CHANNEL_ID,
                context.getString(R.string.promotion_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent trackingIntent = new Intent(context, TrackingActivity.class)
                .putExtra("trackingLink", promotedApp.trackingLink)
                .putExtra("appid", promotedApp.appId)
                .putExtra("campaignid", promotedApp.campaignId)
                .putExtra("gaid", DeviceUtils.readAdvertiserId(context))
                .putExtra("appdetails", appJson)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The app id's hash serves as both the notification id and the request code. A new
        // promotion for the same app therefore replaces the old notification and, through
        // FLAG_UPDATE_CURRENT, its extras. Two app ids with equal hashes share one slot.
        int notificationId = promotedApp.appId.hashCode();
        // Android 12 and later require the mutability to be stated.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, trackingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, PROMOTION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(promotedApp.title)
                .setContentText(promotedApp.promoText)
                .setLargeIcon(smallImage)
                .setStyle(new Notification.BigPictureStyle().bigPicture(bigImage))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(notificationId, notification);
    }
}
