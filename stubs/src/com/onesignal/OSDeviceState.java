/*
 * STAND-IN for OneSignal's OSDeviceState (see OneSignal): the device's push id.
 */
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
