/*
 * Posts a system notification whose tap opens an activity of the caller's chosen class, with
 * extras picked from the id and type arguments. notificationID is both the PendingIntent request
 * code and the notify id, so a repeat call with the same number replaces the notification already
 * shown.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.R;

public class NotificationPopUp {
    private NotificationPopUp() {
    }

    /**
     * The id picks the extras. "ShowPopUp-Beacon" and "ShowPopUp-Geofence" copy themselves into
     * "type" and put the type argument into "target". "Redirect" adds target "ShoppingCart" only
     * when type is exactly that. Any other id goes under "ID", with type stored as given. id must
     * be non-null because equals is called on it.
     */
    public static void sendNotification(String strTitle, String strMessage, Context context, Class<?> intentClass, String id, String type, int notificationID) {
        Intent notificationIntent = new Intent(context, intentClass);
        if (id.equals("ShowPopUp-Beacon")) {
            notificationIntent.putExtra("type", "ShowPopUp-Beacon");
            notificationIntent.putExtra("target", type);
        }
        else if (id.equals("ShowPopUp-Geofence")) {
            notificationIntent.putExtra("type", "ShowPopUp-Geofence");
            notificationIntent.putExtra("target", type);
        }
        else if(id.equals("Redirect")) {
            notificationIntent.putExtra("type", "Redirect");
            if (type.equals("ShoppingCart")) {
                notificationIntent.putExtra("target", "ShoppingCart");
            }
        }
        else {
            notificationIntent.putExtra("ID", id);
            notificationIntent.putExtra("type", type);
        }
        // NEW_TASK together with CLEAR_TASK clears any existing task of the target activity before
        // launching, so the tapped notification opens it as the only screen rather than on top of
        // older ones.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.e("**ALOHA", "*** ID=" + notificationID);
        PendingIntent intent = PendingIntent.getActivity(context, notificationID, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(strMessage)
                        .setContentTitle(strTitle)
                        .setSmallIcon(R.drawable.logo_small)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentIntent(intent);
        mBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(strMessage).setBigContentTitle(strTitle));

        Notification notification = mBuilder.build();
        myNotificationManager.notify(notificationID, notification);

    }
}
