/*
 * STAND-IN for the OneSignal push SDK, whose real start calls the vendor's host: this one makes
 * no network call. initWithContext makes the device's push id once and keeps it; a push handed
 * to deliver() while the app is open goes to the foreground handler that the app set, which
 * decides whether it is shown. Only the members that the app calls, plus deliver().
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    private static Context context;
    private static String userId;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static int shown = 0;

    public static void setAppId(String appId) {
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
    }

    public static void initWithContext(Context appContext) {
        context = appContext.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        userId = prefs.getString("player_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", userId).apply();
        }
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    public static OSDeviceState getDeviceState() {
        return userId == null ? null : new OSDeviceState(userId);
    }

    /**
     * The push service's side: a push for this device arrives while the app is open.
     */
    public static void deliver(String title, String body) {
        OSNotification notification = new OSNotification(title, body);
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        if (foregroundHandler != null)
            foregroundHandler.notificationWillShowInForeground(event);
        else
            event.complete(notification);
    }

    static void show(OSNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(++shown, new Notification.Builder(context, "push")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .build());
    }
}
