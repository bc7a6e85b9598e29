/*
 * Checks what the app sets up at start, with a fresh Host for each test: no profiles, the push ID,
 * the scheduled AutoLogout work and the loaded font. Other tests cover the settings document,
 * stored and decoded, a malformed one being ignored, a changed push ID sent at start, and a push
 * shown while the app is open. Settings arrive asynchronously, so the settings tests first wait in
 * settingsStored.
 */
package com.renmevik.rajvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.openconnect.core.ProfileManager;
import app.utils.UserDefaults;

import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;
import com.renmevik.rajvpn.activity.LoginActivity;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.junit.Test;

import standin.StandInServers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/** The start, the remote settings and pushes in the foreground. */
public class AppStartTest extends AppTest {

    @Test
    public void startSetsUpFontProfilesPushIdAndAutoLogout() throws Exception {
        assertTrue(ProfileManager.getProfiles().isEmpty());
        assertFalse(prefs().getOneSignalID().isEmpty());
        assertEquals(prefs().getOneSignalID(), OneSignal.getDeviceState().getUserId());

        // The work is unique under the name "AutoLogout"; ENQUEUED means it is scheduled but has
        // not run.
        List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(work.get(0).getTags().contains("AutoLogout"));

        LoginActivity login = host.launch(LoginActivity.class, new Intent(host.app, LoginActivity.class));
        assertTrue(TypefaceUtils.isLoaded(((TextView) login.findViewById(R.id.versionText)).getTypeface()));
    }

    @Test
    public void settingsDocumentIsStoredAndDecoded() {
        settingsStored();
        // Each stored setting is read back decoded, as plain URLs and host:port pairs.
        assertEquals("http://127.0.0.1:8085/login", prefs().getConfigURL());
        assertEquals("http://127.0.0.1:8085/push", prefs().getPushUrl());
        assertEquals("sni.standin.test", prefs().getSni());
        assertEquals("127.0.0.1:4444", prefs().getEtiproserverList());
        assertEquals("127.0.0.1:4443", prefs().getDUServerList());
        assertEquals("127.0.0.1:4443", prefs().getEtisalatServerList());
        assertTrue(prefs().isUsefromFirebase());
        assertEquals("http://127.0.0.1:8085/about.html", prefs().getAboutUrl());
    }

    @Test
    public void anUnreadableSettingsDocumentKeepsTheStoredSettings() throws Exception {
        settingsStored();
        // The file's folder and name match the collection and document that ref is then pointed
        // at.
        File unreadable = new File("stubs/data/meravpn/unreadable.json");
        Files.writeString(unreadable.toPath(), "{ not json");
        try {
            host.app.ref = FirebaseFirestore.getInstance().collection("meravpn").document("unreadable");
            // setListeners is private, so reflection attaches the listener to the new document.
            Method listen = Application.class.getDeclaredMethod("setListeners");
            listen.setAccessible(true);
            listen.invoke(host.app);
            // The pause lets the listener fire, and settle runs the main-thread work it posts;
            // finally removes the file so later tests never read it.
            Thread.sleep(300);
            host.settle();
        } finally {
            unreadable.delete();
        }
        // The unchanged URL shows that the parse failure left the stored settings alone.
        assertEquals("http://127.0.0.1:8085/login", prefs().getConfigURL());
    }

    @Test
    public void aChangedPushIdOfASignedInUserIsSentAtStart() {
        settingsStored();
        UserDefaults prefs = prefs();
        prefs.setUserName("demo");
        prefs.setOneSignalID("an-older-id");
        prefs.save();
        // With a user signed in and a stored ID that differs from the device's, running onCreate
        // again should send the current ID to the server.
        host.app.onCreate();
        // Polls until the server has recorded this device's ID for "demo", then checks that the
        // app stored it too.
        assertTrue(host.waitFor(() -> OneSignal.getDeviceState().getUserId().equals(StandInServers.pushIds.get("demo"))));
        assertEquals(OneSignal.getDeviceState().getUserId(), prefs().getOneSignalID());
    }

    @Test
    public void pushArrivingInTheForegroundIsShown() {
        OneSignal.deliver("Maintenance", "Servers restart at 2:00");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, because NotificationReceivedHandler completes the
        // event with the notification itself.
        assertEquals(1, shown.size());
        assertEquals("Maintenance", shadowOf(shown.get(0)).getContentTitle().toString());
        assertNotNull(shadowOf(shown.get(0)).getContentText());
    }
}
