/*
 * Posts one high-priority notification with the given title and message, adjusting the builder to
 * the running Android version. On API 26 and above it first creates the channel the notification
 * is posted on. Every call uses the same notification ID, so each new notification replaces the
 * previous one. Any failure is printed and swallowed.
 */
package com.zenriza.softs.instapromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

final class ServiceNotifier
{
    private String message;
    private String title;

    Context context;

    ServiceNotifier(Context context, String title, String message)
    {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    final void show()
    {
        try
        {
            // The splash drawable becomes the large icon. The small icon comes from a separate
            // drawable, and Android requires one on every notification.
            Bitmap bm = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.splash);

            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // BigTextStyle lets a long message expand past one line. Auto-cancel removes the
            // notification when tapped, and with no content intent set, a tap only dismisses it.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(bm)
                    .setVibrate(new long[]{100})
                    .setAutoCancel(true);

            // API 21–25 has no channels, so the HIGH priority set here is what raises the
            // notification's importance. From 26 on, the channel's importance does that instead.
            if (android.os.Build.VERSION.SDK_INT >= 21  && android.os.Build.VERSION.SDK_INT < 26)
            {
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                mBuilder.setChannelId("21121900");

                // The fixed ID 21121900 makes each call replace this class's previous
                // notification. SyncResponseListener posts with ID 8, so the two notifications can
                // show at the same time.
                notificationManager.notify(21121900, mBuilder.build());
            }
            else if(android.os.Build.VERSION.SDK_INT >= 26)
            {
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // This shares its ID with the broadcast channel in SyncResponseListener. Whichever call
                // creates it first fixes its name and settings, because re-creating an existing
                // channel does not change those.
                String channelId = "21121900";

                NotificationChannel mChannel = new NotificationChannel(channelId, "Insta Promo Service", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Insta Fame Notifications");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(new long[]{100});
                mChannel.enableVibration(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);


                mBuilder.setChannelId("21121900");

                notificationManager.notify(21121900, mBuilder.build());
            }
            else
            {
                // Below API 21 neither visibility nor priority is set, and the notification is
                // posted with default settings.
                mBuilder.setChannelId("21121900");

                notificationManager.notify(21121900, mBuilder.build());
            }

        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
