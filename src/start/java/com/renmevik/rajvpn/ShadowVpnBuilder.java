package com.renmevik.rajvpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's VpnService.Builder. A phone's checks the addresses with Android's own InetAddress,
 * which the JVM lacks, and asks the system for a tunnel device; this host has no tunnel device,
 * so establish() gives none, as a phone does when it won't give one, and the engine carries
 * the connection without it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return null;
    }
}
