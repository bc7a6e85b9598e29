/*
 * Checks the classic dashboard activity, launched directly after a login. The tests cover how its
 * radio buttons follow the stored flags and network, and how connecting moves to the next server
 * in the du list and rates the link from a timed image download. They also check what each options
 * menu item starts, and how the auto-logout flag is acted on when no tunnel is up. The menu helper
 * clicks an item and returns the activity intent it started, or null when it started none.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.utils.UserDefaults;

import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The classic dashboard. */
public class DemoTest extends AppTest {

    /**
     * Each call launches a new instance through the host.
     */
    private DemoActivity demo() {
        return host.launch(DemoActivity.class, new Intent(host.app, DemoActivity.class));
    }

    private Intent menu(DemoActivity demo, int item) {
        shadowOf(demo).clickMenuItem(item);
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void radiosFollowTheStoredFlagsAndNetwork() {
        // Hiding Etisalat hides only the eti radio, stored network 1 checks the du radio, and the
        // expiry line is built from the stored validity.
        login("demo", "demo123");
        UserDefaults prefs = prefs();
        prefs.setShowEtisalat(false);
        prefs.setNetwork(1);
        prefs.save();
        DemoActivity demo = demo();
        assertEquals(View.GONE, demo.findViewById(R.id.eti).getVisibility());
        assertEquals(View.VISIBLE, demo.findViewById(R.id.eti_pro).getVisibility());
        assertTrue(((RadioButton) demo.findViewById(R.id.du)).isChecked());
        assertEquals("demo", ((TextView) demo.findViewById(R.id.username)).getText().toString());
        assertEquals("Expiry: 2036-12-31", ((TextView) demo.findViewById(R.id.tv_remaining_days)).getText().toString());
    }

    @Test
    public void connectTakesTheNextServerShowsStatsAndRatesTheSpeed() {
        login("demo", "demo123");
        UserDefaults prefs = prefs();
        prefs.setDuServerList("127.0.0.1:9,127.0.0.1:4443");
        prefs.setSelectedServerPosition(0);
        prefs.save();
        DemoActivity demo = demo();
        ((RadioButton) demo.findViewById(R.id.du)).setChecked(true);
        assertTrue(connect(demo, R.id.img_state));
        assertEquals("127.0.0.1:4443", prefs().getAnyConnectServer());
        assertEquals(1, prefs().getSelectedServerPosition());

        assertTrue(host.waitFor(() -> demo.findViewById(R.id.networkbtn).getVisibility() == View.VISIBLE));
        assertEquals("Connected", ((TextView) demo.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(R.drawable.ic_connected, shadowOf(((ImageView) demo.findViewById(R.id.img_state)).getDrawable()).getCreatedFromResId());
        // Session time must read as two digits, a colon and two digits once the timer has ticked.
        assertTrue(host.waitFor(() -> ((TextView) demo.findViewById(R.id.tv_session_time)).getText().toString().matches("\\d\\d:\\d\\d")));
        assertEquals(View.VISIBLE, demo.findViewById(R.id.stats).getVisibility());
        // The image host's file is 64,629 bytes (63 KiB); the rate comes from the time the fetch took.
        long kbps = 63 * 1000 / (demo.speedTestEndTime - demo.speedTestStartTime) * 8;
        String rating = kbps <= 150 ? "Bad Network" : kbps <= 550 ? "Average Network" : "Good Network";
        // The rating is kept as the button's tag and repeated as the dialog message when the
        // button is tapped.
        assertEquals(rating, demo.findViewById(R.id.networkbtn).getTag());
        demo.findViewById(R.id.networkbtn).performClick();
        assertEquals(rating, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        // Disconnect from the menu starts no activity, only a confirmation dialog.
        assertTrue(menu(demo, R.id.menu_disconnect) == null);
        confirm();
        assertTrue(host.waitFor(() -> "Disconnected".equals(((TextView) demo.findViewById(R.id.tv_status)).getText().toString())));
        assertEquals(View.INVISIBLE, demo.findViewById(R.id.networkbtn).getVisibility());
    }

    @Test
    public void optionsMenuOpensPagesCopiesCredentialsAndLogsOut() {
        login("demo", "demo123");
        DemoActivity demo = demo();
        // Page items start a page carrying a value extra, 1004 for about and 1005 for faq; a new
        // screen is launched before each item.
        assertEquals(1004, menu(demo, R.id.menu_about).getIntExtra("value", 0));
        demo = demo();
        assertEquals(1005, menu(demo, R.id.menu_faq).getIntExtra("value", 0));
        demo = demo();
        assertEquals("http://www.app.example/", menu(demo, R.id.menu_website).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, menu(demo, R.id.menu_mail).getAction());

        // Copy places both credentials on the clipboard, one per line.
        menu(demo, R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Username : demo\nPassword : demo123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(demo, R.id.menu_logout);
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!prefs().isLoggedIn());
    }

    @Test
    public void autoLogoutFlagLogsOutWhileNoTunnelIsUp() {
        login("demo", "demo123");
        demo();
        UserDefaults prefs = prefs();
        prefs.setShouldAutoLogout(true);
        prefs.save();
        host.advance(Duration.ofSeconds(6));
        assertEquals(LoginActivity.class, host.next().getClass());
        assertTrue(!prefs().isLoggedIn());
    }
}
