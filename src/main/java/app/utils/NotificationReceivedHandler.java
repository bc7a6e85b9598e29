package app.utils;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/**
 * Shows a push that arrives while the app is open, as it would be shown with the app closed.
 */
public class NotificationReceivedHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {

    @Override
    public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
        event.complete(event.getNotification());
    }
}
