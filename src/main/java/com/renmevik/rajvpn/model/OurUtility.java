package com.renmevik.rajvpn.model;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

public class OurUtility {

    /**
     * Stops the local TLS tunnel that SSLHelper.runSSL opened for etiPro; its port takes no more
     * connections afterwards. Does nothing when no tunnel runs.
     */
    public static void stop() {
        SSLHelper.stop();
    }
}
