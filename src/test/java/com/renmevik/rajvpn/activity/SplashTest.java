/*
 * Tests where the splash screen routes after its delay: to the terms on a first start, to login
 * once the terms are accepted, and to the dashboard for a session or an up tunnel. When the
 * auto-logout flag is set it clears the session and routes to login. The tests also cover fetching
 * remote settings from Firestore before routing, the toast when the settings document is missing,
 * and finishing the splash early so that it routes nowhere. splashLeadsTo launches the splash,
 * advances three seconds, waits for a started activity and returns its class.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.utils.UserDefaults;

import com.google.firebase.firestore.FirebaseFirestore;
import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;

import org.junit.Test;

import java.time.Duration;

/** Where the splash leads, and the terms. */
public class SplashTest extends AppTest {

    private Class<?> splashLeadsTo() {
        host.launch();
        // Three seconds covers the splash delay; the wait after it covers routing work that
        // finishes asynchronously.
        host.advance(Duration.ofSeconds(3));
        assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        return host.next().getClass();
    }

    @Test
    public void firstStartLeadsToTheTermsAndAcceptingThemToLogin() {
        assertEquals(TOSActivity.class, splashLeadsTo());
        TOSActivity terms = (TOSActivity) host.top();
        assertEquals("file:///android_asset/term_of_services.html",
                shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());

        terms.findViewById(R.id.acceptButton).performClick();
        assertTrue(prefs().isTos());
        assertEquals(LoginActivity.class, host.next().getClass());
    }

    @Test
    public void leavingBeforeThreeSecondsRoutesNowhere() {
        settingsStored();
        // Finishing before the delay has passed must stop routing: no activity starts and no
        // service stays bound.
        host.launch().finish();
        host.settle();
        host.advance(Duration.ofSeconds(3));
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void withoutSettingsTheyAreFetchedBeforeRouting() {
        SplashActivity splash = host.launch(SplashActivity.class, new Intent(host.app, SplashActivity.class));
        // Called directly because no settings are stored; the splash finishes only after saving
        // the fetched privacy URL, and then routes to the terms.
        splash.fetchRemoteConfig();
        assertTrue(host.waitFor(() -> splash.isFinishing()));
        assertEquals("http://127.0.0.1:8085/privacy_policy.html", prefs().getPrivacyUrl());
        assertEquals(TOSActivity.class, host.next().getClass());
    }

    @Test
    public void missingSettingsDocumentShowsTheToast() {
        SplashActivity splash = host.launch(SplashActivity.class, new Intent(host.app, SplashActivity.class));
        // Pointing the app's document reference at a missing document makes the fetch fail, which
        // shows the toast and keeps the splash open.
        host.app.ref = FirebaseFirestore.getInstance().collection("meravpn").document("missing");
        splash.fetchRemoteConfig();
        assertTrue(host.waitFor(() -> "Something wrong with google".equals(toast())));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void acceptedTermsLeadToLoginAndASessionToTheDashboard() {
        settingsStored();
        UserDefaults prefs = prefs();
        prefs.setTos(true);
        prefs.save();
        assertEquals(LoginActivity.class, splashLeadsTo());

        login("demo", "demo123");
        assertEquals(DashBoardActivity.class, splashLeadsTo());
    }

    @Test
    public void anUpTunnelLeadsToTheDashboard() {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.duTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));
        // With both the global flag and the login cleared, only the live tunnel can route to the
        // dashboard, and the splash sets the flag again.
        Application.isConnected = false;
        UserDefaults prefs = prefs();
        prefs.setLoggedIn(false);
        prefs.save();
        assertEquals(DashBoardActivity.class, splashLeadsTo());
        assertTrue(Application.isConnected);
    }

    @Test
    public void autoLogoutFlagClearsTheSessionOnStart() {
        login("demo", "demo123");
        UserDefaults prefs = prefs();
        prefs.setTos(true);
        prefs.setShouldAutoLogout(true);
        prefs.save();
        // The splash clears the session, the flag and the du server list before routing to login,
        // and starts nothing after that.
        assertEquals(LoginActivity.class, splashLeadsTo());
        assertFalse(prefs().isLoggedIn());
        assertFalse(prefs().shouldAutoLogout());
        assertEquals("", prefs().getDUServerList());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
