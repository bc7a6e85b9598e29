/*
 * STAND-IN for OneSignal's OSNotification (see OneSignal): one push.
 */
package com.onesignal;

public class OSNotification {

    private final String title, body;

    OSNotification(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
