package com.renmevik.rajvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renmevik.rajvpn.activity.DashBoardActivity;

import org.junit.Test;

public class DashboardTest extends AppTest {

    @Test
    public void connectsToADuServer() {
        DashBoardActivity dash = login("demo", "demo123");
        dash.findViewById(R.id.duTV).performClick();
        dash.findViewById(R.id.imageButton).performClick();
        host.next();
        host.answer(true);
        assertTrue(host.waitFor(() -> host.vpn.getConnectionState() == 5));
        assertEquals("Connected", ((TextView) dash.findViewById(R.id.connectedText)).getText().toString());
    }
}
