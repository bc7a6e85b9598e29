/*
 * Tests the menu screen and the HTML page screen. They check which activity each menu row starts
 * and whether the menu finishes, and that a confirmed logout stops a running VPN and clears the
 * stored session before login opens. They also check that HtmlActivity loads the asset page chosen
 * by its value extra and that its up action leads to the dashboard. The pick helper clicks a row
 * on the current menu and returns the next started intent.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The menu and the HTML pages. */
public class MenuTest extends AppTest {

    private MenuActivity menu;

    private Intent pick(int row) {
        menu.findViewById(row).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void rowsOpenPagesAndTheStorePage() {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.menuButton).performClick();
        menu = (MenuActivity) host.next();
        assertEquals("About Us", ((TextView) menu.findViewById(R.id.aboutUsLayout).findViewById(R.id.menuItemname)).getText().toString());

        // Privacy policy opens a page with value 1001, the first of the page values.
        assertEquals(1001, pick(R.id.privacyPolicyLayout).getIntExtra("value", 0));
        // Check for update opens the store page and leaves the menu open, while rate us opens the
        // same page and finishes the menu.
        Intent store = pick(R.id.checkForUpdateLayout);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renmevik.rajvpn", store.getDataString());
        assertFalse(menu.isFinishing());
        assertEquals("market://details?id=com.renmevik.rajvpn", pick(R.id.rateUsLayout).getDataString());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutUsOpensItsPageAndBackCloses() {
        menu = host.launch(MenuActivity.class, new Intent(host.app, MenuActivity.class));
        assertEquals(1004, pick(R.id.aboutUsLayout).getIntExtra("value", 0));
        assertTrue(menu.isFinishing());

        menu = host.launch(MenuActivity.class, new Intent(host.app, MenuActivity.class));
        menu.findViewById(R.id.backbutton).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void confirmedLogoutStopsTheVpnAndClearsTheSession() {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.duTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));
        menu = host.launch(MenuActivity.class, new Intent(host.app, MenuActivity.class));
        menu.findViewById(R.id.logoutLayout).performClick();
        confirm();

        // Logout has to bring the state to 6, and it empties the selected server and the server
        // lists.
        assertTrue(host.waitFor(() -> host.vpn.getConnectionState() == 6));
        assertFalse(prefs().isLoggedIn());
        assertEquals("", prefs().getCurrentlySelectedServer());
        assertEquals("", prefs().getDuServerListNew());
        assertEquals(LoginActivity.class, host.next().getClass());
    }

    @Test
    public void htmlPagesFollowTheirValueAndUpGoesToTheDashboard() {
        // Values 1001 to 1005 map in order onto these asset names, so index i pairs with value
        // 1001 + i; e.g. 1004 loads about.html.
        String[] pages = {"privacy_policy", "disclaimer", "term_of_services", "about", "faq"};
        for (int i = 0; i < pages.length; i++) {
            HtmlActivity html = host.launch(HtmlActivity.class, new Intent(host.app, HtmlActivity.class).putExtra("value", 1001 + i));
            assertEquals("file:///android_asset/" + pages[i] + ".html",
                    shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        HtmlActivity html = (HtmlActivity) host.top();
        // A menu item with android.R.id.home is the up action; handling it finishes the page and
        // starts the dashboard.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(html.onOptionsItemSelected(up));
        assertTrue(html.isFinishing());
        assertEquals(DashBoardActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
