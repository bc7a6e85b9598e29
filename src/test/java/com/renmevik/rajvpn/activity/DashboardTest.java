/*
 * Exercises the dashboard end to end through the shared test host: signing in with the demo
 * account, picking a network tab, tapping the connect image, and checking the service's reported
 * states, the traffic numbers and the stored preferences. An extra VPNConnector created in
 * recordStates collects the connection states by appending every update to a thread-safe list, and
 * the tests compare that list against expected sequences. Connect and disconnect finish
 * asynchronously, so assertions wait through host.waitFor or host.advance first. The auto-logout
 * test runs the queued WorkManager job by hand instead of waiting for its schedule.
 */
package com.renmevik.rajvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.renmevik.rajvpn.AppTest;
import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.service.OpenVpnService;

import org.junit.Test;

import standin.StandInServers;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** The dashboard: networks and servers, connecting and disconnecting, auto-logout. */
public class DashboardTest extends AppTest {

    /**
     * Written from the connector's update callback and read by the assertions;
     * CopyOnWriteArrayList lets both sides use it without extra locking, and subList and contains
     * read a consistent snapshot.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    /** Records every state that the service reports, as the screens hear them. */
    private void recordStates() {
        // No reference to this connector is kept, so the test relies on construction alone for it
        // to start reporting updates.
        new VPNConnector(host.app, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                states.add(service.getConnectionState());
            }
        };
        // Settling lets the connector deliver its first report, and clearing afterwards drops that
        // report so later assertions see only states caused by the test's own actions.
        host.settle();
        states.clear();
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each tab selects its network's server and stores the entry and the type; the stored entry
     * joins address and display name with a comma, e.g. localhost:4443 and Abu Dhabi eti.
     */
    @Test
    public void tabsPickAServerOfTheirNetworkAndComeBackOnTheNextVisit() {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.etisalatTV).performClick();
        assertEquals("Abu Dhabi eti", text(dashboard, R.id.selectServerBox));
        assertEquals("localhost:4443,Abu Dhabi eti", prefs().getCurrentlySelectedServer());

        dashboard.findViewById(R.id.etisalatProTV).performClick();
        assertEquals("Sharjah etiPro", text(dashboard, R.id.selectServerBox));
        assertEquals("etiPro", prefs().getSelectedServerType());

        // After a restart the type is read back from the file: an equal String, not the same one.
        prefs().setSelectedServerType("");
        prefs().setSelectedServerType(new String("etiPro"));
        // A fresh launch must restore the etiPro tab from preferences: its label turns black,
        // other tabs such as du stay white, and the server box shows the matching server.
        DashBoardActivity again = host.launch(DashBoardActivity.class, new Intent(host.app, DashBoardActivity.class));
        assertEquals(host.app.getColor(R.color.black), ((TextView) again.findViewById(R.id.etisalatProTV)).getCurrentTextColor());
        assertEquals(host.app.getColor(R.color.white), ((TextView) again.findViewById(R.id.duTV)).getCurrentTextColor());
        assertEquals("Sharjah etiPro", text(again, R.id.selectServerBox));

        // With the eti list emptied, tapping that tab only shows a toast and leaves the previously
        // chosen type unchanged.
        prefs().setEtisalatServersNew("");
        again.findViewById(R.id.etisalatTV).performClick();
        assertEquals("No Server found, please select different network.", toast());
        assertEquals("etiPro", prefs().getSelectedServerType());
    }

    @Test
    public void connectShowsTrafficAndConfirmedDisconnectStops() {
        DashBoardActivity dashboard = login("demo", "demo123");
        recordStates();
        dashboard.findViewById(R.id.duTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));
        // The first four reported states must come in exactly this order; subList(0, 4) ignores
        // any that follow.
        assertEquals(List.of(1, 3, 4, 5), states.subList(0, 4));
        // For du the stored address is the server's own host and port rather than a local tunnel.
        assertEquals("127.0.0.1:4443", prefs().getAnyConnectServer());
        // The download figure becomes a byte count ending in B only once stats arrive, so this
        // waits instead of asserting at once.
        assertTrue(host.waitFor(() -> text(dashboard, R.id.downloadNumber).endsWith(" B")));
        assertEquals("Connected", text(dashboard, R.id.connectedText));
        assertEquals(R.drawable.ic_group_5531, shadowOf(((ImageView) dashboard.findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());

        // Changing network while connected is refused with a toast.
        dashboard.findViewById(R.id.etisalatTV).performClick();
        assertEquals("VPN is already connected, please stop it first", toast());

        // Tapping the image while connected asks for confirmation; after confirming, the state
        // ends at 6 and the global isConnected flag is cleared.
        dashboard.findViewById(R.id.imageButton).performClick();
        confirm();
        assertTrue(host.waitFor(() -> "Disconnected".equals(text(dashboard, R.id.connectedText))));
        assertEquals(6, host.vpn.getConnectionState());
        assertFalse(Application.isConnected);
    }

    @Test
    public void etiProGoesThroughTheLocalTlsTunnelWhichStopsWithTheVpn() throws Exception {
        DashBoardActivity dashboard = login("demo", "demo123");
        // Cleared first so that the set below holds only the server names sent during this
        // connection.
        StandInServers.tlsServerNames.clear();
        dashboard.findViewById(R.id.etisalatProTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));
        assertEquals(Set.of(prefs().getSni()), new HashSet<>(StandInServers.tlsServerNames));
        String local = prefs().getAnyConnectServer();
        assertTrue(local.startsWith("127.0.0.1:"));
        int port = Integer.parseInt(local.substring(10));
        assertTrue(port >= 11999 && port <= 13998);

        dashboard.stopVpn();
        assertTrue(host.waitFor(() -> host.vpn.getConnectionState() == 6));
        // Once the VPN has stopped nothing listens on that port any more, so opening a socket to
        // it must fail.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void withoutATabTheStoredServerConnectsAsDu() {
        DashBoardActivity dashboard = login("demo", "demo123");
        prefs().setCurrentlySelectedServer("127.0.0.1:4443,Dubai du");
        assertTrue(connect(dashboard, R.id.imageButton));
        assertEquals("127.0.0.1:4443", prefs().getAnyConnectServer());
    }

    @Test
    public void aTapBeforeTheServiceIsBoundConnects() {
        login("demo", "demo123").findViewById(R.id.duTV).performClick();
        // Marking the service unbindable before relaunching means the new dashboard never gets a
        // bound service, yet a tap must still lead to the consent screen.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, OpenVpnService.class));
        DashBoardActivity dashboard = host.launch(DashBoardActivity.class, new Intent(host.app, DashBoardActivity.class));
        dashboard.findViewById(R.id.imageButton).performClick();
        assertEquals(GrantPermissionsActivity.class, host.next().getClass());
    }

    @Test
    public void refusedSignInAndMissingServerEndDisconnected() {
        DashBoardActivity dashboard = login("demo", "demo123");
        recordStates();
        dashboard.findViewById(R.id.duTV).performClick();
        UserDefaults prefs = prefs();
        // Saved so that the next connect attempt uses the changed password.
        prefs.setPassword("changed");
        prefs.save();
        start(dashboard, R.id.imageButton);
        assertTrue(host.waitFor(() -> states.contains(6)));
        assertEquals(List.of(1, 3, 6), states);

        states.clear();
        prefs().setCurrentlySelectedServer("127.0.0.1:9,Nowhere");
        start(dashboard, R.id.imageButton);
        assertTrue(host.waitFor(() -> states.contains(6)));
        assertEquals(List.of(1, 6), states);
        // Neither failed attempt sets a start time.
        assertNull(host.vpn.startTime);
    }

    @Test
    public void refusedConsentStartsNothing() {
        DashBoardActivity dashboard = login("demo", "demo123");
        recordStates();
        dashboard.findViewById(R.id.duTV).performClick();
        dashboard.findViewById(R.id.imageButton).performClick();
        host.next();
        host.answer(false);
        host.advance(Duration.ofSeconds(1));
        assertTrue(states.isEmpty());
        assertEquals(0, host.vpn.getStats().txBytes);
    }

    @Test
    public void downloadShowsBytesReceivedAndUploadBytesSent() throws Exception {
        DashBoardActivity dashboard = login("demo", "demo123");
        // mConn is private to the activity, so reflection is used to reach the connector whose
        // delta stats updateSpeedStats formats.
        java.lang.reflect.Field field = DashBoardActivity.class.getDeclaredField("mConn");
        field.setAccessible(true);
        VPNConnector connector = (VPNConnector) field.get(dashboard);
        // statsValid and isConnected are set by hand so the stats are shown without a live tunnel;
        // 2500 received bytes show as 2.5 kB and 40 sent bytes as 40 B, which ties download to rx
        // and upload to tx.
        connector.statsValid = true;
        connector.deltaStats.rxBytes = 2500;
        connector.deltaStats.txBytes = 40;
        Application.isConnected = true;
        dashboard.updateSpeedStats(host.vpn);
        assertEquals("2.5 kB", text(dashboard, R.id.downloadNumber));
        assertEquals("40 B", text(dashboard, R.id.uploadNumber));
    }

    /** Runs the auto-logout work that the app enqueued, as WorkManager does once it falls due. */
    private void runAutoLogoutWork() throws Exception {
        // Takes the first work item queued under the unique name AutoLogout.
        WorkInfo work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get().get(0);
        // WorkManager tags a request with its worker's class name, so the tag containing a dot is
        // used as the class the default factory instantiates.
        String worker = work.getTags().stream().filter(tag -> tag.contains(".")).findFirst().get();
        // A direct executor runs the worker on the calling thread, so the future from startWork is
        // complete by the time get returns.
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker instance = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(host.app, worker, params);
        assertEquals(ListenableWorker.Result.success(), instance.startWork().get());
    }

    @Test
    public void autoLogoutWaitsForTheTunnelThenLogsOut() throws Exception {
        DashBoardActivity dashboard = login("demo", "demo123");
        dashboard.findViewById(R.id.duTV).performClick();
        assertTrue(connect(dashboard, R.id.imageButton));
        runAutoLogoutWork();
        assertTrue(prefs().shouldAutoLogout());
        host.advance(Duration.ofSeconds(6));
        assertNull(shadowOf(host.app).getNextStartedActivity());

        dashboard.findViewById(R.id.imageButton).performClick();
        confirm();
        assertTrue(host.waitFor(() -> !Application.isConnected));
        host.advance(Duration.ofSeconds(6));
        assertEquals(LoginActivity.class, host.next().getClass());
        assertFalse(prefs().isLoggedIn());
        assertFalse(prefs().shouldAutoLogout());
    }
}
