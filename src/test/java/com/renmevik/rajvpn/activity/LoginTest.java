/*
 * Covers the login screen. A successful sign-in stores the session and server lists, replaces the
 * AutoLogout work and sends a push id. Blank fields and a missing network are refused before any
 * request, and the server's answers for a wrong password, an unreachable address and an expired
 * account each show their status. The password visibility toggle is checked as well. The status
 * helper waits for a non-empty status before reading it, and readyAgain checks that the form can
 * be sent again and that no main-looper task remains scheduled.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.utils.UserDefaults;

import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.R;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import standin.StandInServers;

/** Login, and the push id sent after it. */
public class LoginTest extends AppTest {

    /**
     * Set by each test before status or readyAgain reads it.
     */
    private LoginActivity screen;

    private String status() {
        // The answer arrives only after the request completes, and an empty status means no answer
        // yet.
        assertTrue(host.waitFor(() -> ((TextView) screen.findViewById(R.id.tv_status)).length() > 0));
        return ((TextView) screen.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void successStoresTheSessionSendsThePushIdAndOpensTheDashboard() throws Exception {
        // The AutoLogout work present before login; comparing ids later shows login replaced it
        // with a new enqueued item.
        UUID startWork = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get().get(0).getId();
        assertEquals(DashBoardActivity.class, login("demo", "demo123").getClass());

        assertTrue(prefs().isLoggedIn());
        assertEquals("demo123", prefs().getPassword());
        assertEquals("2036-12-31", prefs().getValidity());
        // Remaining days are the calendar days from today to the validity date, so the expected
        // value changes with each day the test runs.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2036, 12, 31)), Long.parseLong(prefs().getRemainingDays()));
        // Each stored list is a record of comma-separated fields ending in a semicolon, one record
        // per server here.
        assertEquals("127.0.0.1:4443,2,Dubai du,784,1;", prefs().getDuServerListNew());
        assertEquals("localhost:4443,1,Abu Dhabi eti,784,1;", prefs().getEtisalatServersNew());
        assertEquals("127.0.0.1:4444,1,Sharjah etiPro,784,2;", prefs().getEtisalatproServersNew());
        assertTrue(prefs().isShowDu() && prefs().isShowEtisalat() && prefs().isShowEtisalatPro());

        WorkInfo work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get().get(0);
        assertNotEquals(startWork, work.getId());
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        assertTrue(host.waitFor(() -> prefs().getOneSignalID().equals(StandInServers.pushIds.get("demo"))));
    }

    @Test
    public void blankFieldsAndNoNetworkAreRefusedBeforeSending() {
        // A password of a single space counts as blank.
        screen = submit("demo", " ");
        assertEquals("No fields must be blank", toast());

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second attempt stops before sending, and no activity starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) screen.findViewById(R.id.password)).setText("demo123");
        screen.findViewById(R.id.loginButton).performClick();
        assertEquals("Please check your internet", toast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** After an answer the form can be sent again and nothing keeps running. */
    private void readyAgain() {
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.progressbarLogin).getVisibility());
        // Five seconds later the main looper must have nothing scheduled, which a next task time
        // of zero shows.
        host.advance(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        UserDefaults prefs = prefs();
        prefs.setUserName("demo");
        prefs.setUdid("raj-vpn-phone");
        prefs.save();
        screen = submit("demo", "guess");
        assertEquals("Wrong username or password", status());
        assertFalse(prefs().isLoggedIn());
        assertFalse(screen.isFinishing());
        assertEquals("127.0.0.1:4443", prefs().getDUServerList());
        readyAgain();
    }

    @Test
    public void anUnreachableServerIsReported() {
        settingsStored();
        UserDefaults prefs = prefs();
        // Port 9 on the loopback address is expected to refuse the connection, which yields the
        // connect error message.
        prefs.setConfigURL("http://127.0.0.1:9/login");
        prefs.save();
        screen = submit("demo", "demo123");
        assertEquals("Could not connect to server.", status());
        readyAgain();
    }

    @Test
    public void expiredAccountCannotUseAndLosesItsServerLists() {
        // The old account is refused and both stored server lists are emptied.
        screen = submit("old", "old123");
        assertTrue(status().contains("cannot use"));
        assertEquals("", prefs().getDUServerList());
        assertEquals("", prefs().getEtisalatServerList());
        assertFalse(prefs().isLoggedIn());
    }

    @Test
    public void eyeButtonTogglesPasswordVisibility() {
        screen = host.launch(LoginActivity.class, new Intent(host.app, LoginActivity.class));
        EditText password = screen.findViewById(R.id.password);
        ImageButton eye = screen.findViewById(R.id.toggleVisibilityPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        eye.performClick();
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_eye_hidden, shadowOf(eye.getDrawable()).getCreatedFromResId());

        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye_visible, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }
}
