package com.renmevik.rajvpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start under Robolectric, the app's host here: boots the Application from the manifest,
 * launches the launcher activity and follows the app to the screen it leads to, printing each.
 * Run it with the stand-in servers up (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        host.launch();
        System.out.println("Screen: " + host.describe());
        host.advance(Duration.ofSeconds(3));
        host.waitFor(() -> host.next() != null);
        System.out.println("Screen: " + host.describe());
    }
}
