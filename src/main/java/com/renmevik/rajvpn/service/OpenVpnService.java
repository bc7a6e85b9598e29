/*
 * Runs the connection that onStartCommand starts: it looks up the profile, closes any earlier
 * engine and runs a new OpenConnectEngine on its own thread, which moves through states 1, 3, 4
 * and 5 and ends at 6. Screens reach it through LocalBinder and register VPNConnectors, which are
 * told of each state change and each traffic callback. The engine field marks the current
 * connection, and setState drops changes from a thread whose engine has been replaced, so an old
 * run ending cannot overwrite the new run's state.
 */
package com.renmevik.rajvpn.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;
import android.util.Log;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import org.infradead.libopenconnect.OpenConnectEngine;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to the server stored in UserDefaults.getAnyConnectServer() ("host:port", for etiPro
 * the local end of the TLS tunnel) with the stored user name and password. States: 1 contacting
 * the server, 3 signing in, 4 setting up the tunnel, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {

    private static final String TAG = "OpenVpnService";

    public Date startTime;

    /**
     * Volatile because the connection thread writes it while bound screens read it on other
     * threads.
     */
    private volatile int connectionState = 6;
    private volatile OpenConnectEngine engine;
    /**
     * Copy-on-write, so connectors can register or leave while the connection thread is notifying
     * them.
     */
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the power of unit below bytes; with si false, 1536 gives exp 1, prefix "Ki" and
        // "1.5 KiB", while anything below 1024, zero included, returns before the logarithm.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * The time passed since startMillis, as [H:]MM:SS.
     */
    public static String formatElapsedTime(long startMillis) {
        // Whole seconds; 3725000 ms gives 3725 s, shown as 1:02:05.
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - startMillis) / 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder; every other
        // bind gets the local one.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown UUID starts nothing.
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile == null) {
            Log.e(TAG, "no such profile");
            return START_NOT_STICKY;
        }
        // The earlier engine is closed before the field changes; its thread then unwinds, and its
        // final state 6 is ignored because it is no longer current.
        stopVPN();
        UserDefaults defaults = new UserDefaults(this);
        OpenConnectEngine started = new OpenConnectEngine(defaults.getAnyConnectServer());
        // Set before the thread starts, so the thread's first setState passes the check.
        engine = started;
        String user = defaults.getUserName(), password = defaults.getPassword();
        new Thread(() -> run(started, profile, user, password), "OpenConnect").start();
        return START_NOT_STICKY;
    }

    private void run(OpenConnectEngine started, VpnProfile profile, String user, String password) {
        try {
            setState(started, 1);
            started.connect();
            setState(started, 3);
            String address = started.login(user, password);
            setState(started, 4);
            ParcelFileDescriptor tun = new Builder().setSession(profile.name)
                    .addAddress(address, 32).addRoute("0.0.0.0", 0).establish();
            // Set before state 5, so connectors that see state 5 find a start time.
            startTime = new Date();
            setState(started, 5);
            // Blocks until the connection ends, calling notifyConnectors on traffic.
            started.runTunnel(tun == null ? null : tun.getFileDescriptor(), this::notifyConnectors);
        } catch (Exception e) {
            Log.e(TAG, "connection ended: " + e.getMessage());
        } finally {
            // Runs after success or any failure, so every run ends closed and, if still current,
            // in state 6.
            started.close();
            setState(started, 6);
        }
    }

    private void setState(OpenConnectEngine from, int state) {
        // Compares references, not values.
        if (engine != from)
            return;
        connectionState = state;
        notifyConnectors();
    }

    private void notifyConnectors() {
        for (VPNConnector connector : connectors)
            connector.serviceChanged();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * The bytes received and sent on the current connection.
     */
    public VPNConnector.Stats getStats() {
        // A fresh Stats on each call, all zeros when there is no engine; VPNConnector treats a
        // drop in either counter as invalid.
        VPNConnector.Stats stats = new VPNConnector.Stats();
        OpenConnectEngine current = engine;
        if (current != null) {
            stats.rxBytes = current.getRxBytes();
            stats.txBytes = current.getTxBytes();
        }
        return stats;
    }

    public void stopVPN() {
        OpenConnectEngine current = engine;
        if (current != null)
            current.close();
    }

    public void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    public void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }
}
