/*
 * Tests the server list opened from the dashboard's server box: its rows, the marked current
 * server with its tinted pin, reconnecting when a row is picked while connected, and going back.
 * The pick helper holds the reconnect sequence: the list finishes, the running VPN reaches state
 * 6, and the consent screen opens and is granted. It then returns whether state 5 is reached.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.R;

import org.junit.Test;

/** The server list. */
public class ServerListTest extends AppTest {

    private ServerListActivity open(DashBoardActivity dashboard) {
        dashboard.findViewById(R.id.selectServerBox).performClick();
        return (ServerListActivity) host.next();
    }

    /**
     * Returns the holder bound at that adapter position, or null if that row is not laid out.
     */
    private static RecyclerView.ViewHolder row(ServerListActivity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** Picks a row while a VPN is up: the list closes, that VPN stops, the consent is granted. */
    private boolean pick(ServerListActivity list, int position) {
        row(list, position).itemView.performClick();
        assertTrue(list.isFinishing());
        assertTrue(host.waitFor(() -> host.vpn.getConnectionState() == 6));
        assertEquals(GrantPermissionsActivity.class, host.next().getClass());
        host.answer(true);
        return host.waitFor(() -> host.vpn.getConnectionState() == 5);
    }

    @Test
    public void listsAllServersMarksTheCurrentOneAndPickingOneReconnects() {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.duTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));

        ServerListActivity list = open(dashboard);
        // The three servers from the stored lists appear in eti, etiPro, du order, and only the
        // connected du row is checked.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        String[] names = {"Abu Dhabi eti", "Sharjah etiPro", "Dubai du"};
        int[] logos = {R.drawable.etisalat, R.drawable.etisalat, R.drawable.ic_du_logo};
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder row = row(list, i);
            assertEquals(names[i], ((TextView) row.itemView.findViewById(R.id.countryName)).getText().toString());
            assertEquals(logos[i], shadowOf(((ImageView) row.itemView.findViewById(R.id.countryLogo)).getDrawable()).getCreatedFromResId());
            assertEquals(i == 2, ((RadioButton) row.itemView.findViewById(R.id.radioButtonIsChecked)).isChecked());
        }
        assertEquals("Dubai du", ((TextView) list.findViewById(R.id.selectedServerLayout).findViewById(R.id.countryName)).getText().toString());
        ImageView pin = list.findViewById(R.id.selectedServerLayout).findViewById(R.id.imageView);
        // The pin beside the selected server is tinted with the networkTint color.
        assertEquals(list.getColor(R.color.networkTint), ((PorterDuffColorFilter) pin.getColorFilter()).getColor());

        // Picking eti stores its entry and type and connects straight to its host.
        assertTrue(pick(list, 0));
        assertEquals("localhost:4443,Abu Dhabi eti", prefs().getCurrentlySelectedServer());
        assertEquals("eti", prefs().getSelectedServerType());
        assertEquals("localhost:4443", prefs().getAnyConnectServer());

        assertTrue(pick(open(dashboard), 1));
        assertEquals("127.0.0.1:4444,Sharjah etiPro", prefs().getCurrentlySelectedServer());
        assertEquals("etiPro", prefs().getSelectedServerType());
        // Picking etiPro connects through a local port matching 11000 to 13999, the local TLS
        // tunnel's form.
        assertTrue(prefs().getAnyConnectServer().matches("127\\.0\\.0\\.1:1[1-3]\\d{3}"));
    }

    @Test
    public void backReturnsToTheDashboardAndTheListLetsGoOfTheService() {
        DashBoardActivity dashboard = login("demo", "demo123");
        // Bindings are counted before the list opens; the same count after back shows the list
        // released any binding it made.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        ServerListActivity list = open(dashboard);
        list.findViewById(R.id.backbutton).performClick();
        assertTrue(list.isFinishing());
        assertEquals(DashBoardActivity.class, host.next().getClass());
        assertFalse(host.top() instanceof ServerListActivity);
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
