/*
 * Builds and posts one notification that reopens a named activity class when tapped. notify
 * resolves the class by name, wraps an Intent to it in a PendingIntent, and sets the title, text,
 * optional ticker, a drawable icon found by name and, when asked, the default notification sound.
 * It then posts the notification under the caller's id. The private constructor leaves the class
 * as a holder for this single static method.
 */
package com.dratatec;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public final class UnityNotificationManager {
    private UnityNotificationManager() {
        // Shouldn't be instantiated
    }

    public static void notify(final Context context, final String unityClassName,
            final int id, final String title, final String detail, final String ticker,
            final String smallIconName, boolean usingSound) {
        Class<?> unityClass = null;
        try {
            unityClass = Class.forName(unityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        final Intent notifIntent = new Intent(context, unityClass);
        // Request code 0 with no flags: a later call with an equal Intent gets back the same
        // PendingIntent rather than a new one.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notifIntent, 0);
        final Resources res = context.getResources();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(detail)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }

        // A null or empty name falls back to the drawable "app_icon"; getIdentifier returns 0 when
        // the app package has no drawable of that name.
        int smallIconId = res.getIdentifier((smallIconName == null
                || smallIconName.length() == 0 ? "app_icon" : smallIconName), "drawable",
                context.getPackageName());
        builder.setSmallIcon(smallIconId);
        
        if(usingSound) {
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}

        final NotificationManager notifManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an id that is still shown replaces that notification instead of
        // adding a second one.
        notifManager.notify(id, builder.build());
    }
}
