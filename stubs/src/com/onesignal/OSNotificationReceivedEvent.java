/*
 * STAND-IN for OneSignal's OSNotificationReceivedEvent (see OneSignal): complete() with the
 * notification shows it, with null drops it.
 */
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification shown) {
        if (shown != null)
            OneSignal.show(shown);
    }
}
