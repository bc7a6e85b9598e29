package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renmevik.rajvpn.service.OpenVpnService;

/**
 * Binds a screen to OpenVpnService. onUpdate runs once bound and again on every change of state
 * or traffic; deltaStats then holds the bytes moved since the previous update.
 */
public abstract class VPNConnector {

    public static class Stats {
        public long rxBytes, txBytes;
    }

    public OpenVpnService service;
    public boolean statsValid = false;
    public Stats deltaStats = new Stats();

    private Stats lastStats;
    private boolean bound;
    private final Context context;
    private final boolean onMainThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            serviceChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * With onMainThread, updates reach onUpdate on the main thread, else on the service's.
     */
    public VPNConnector(Context context, boolean onMainThread) {
        this.context = context;
        this.onMainThread = onMainThread;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /**
     * Called by the service whenever its state or traffic changes.
     */
    public void serviceChanged() {
        OpenVpnService current = service;
        if (current == null)
            return;
        Stats now = current.getStats();
        if (lastStats != null && now.rxBytes >= lastStats.rxBytes && now.txBytes >= lastStats.txBytes) {
            Stats delta = new Stats();
            delta.rxBytes = now.rxBytes - lastStats.rxBytes;
            delta.txBytes = now.txBytes - lastStats.txBytes;
            deltaStats = delta;
            statsValid = true;
        } else {
            statsValid = false;
        }
        lastStats = now;
        if (onMainThread) {
            mainHandler.post(() -> {
                if (service != null)
                    onUpdate(service);
            });
        } else {
            onUpdate(current);
        }
    }

    public void unbind() {
        if (service != null)
            service.removeConnector(this);
        service = null;
        if (bound)
            context.unbindService(connection);
        bound = false;
    }

    /**
     * The service signs in with the stored credentials and never opens a dialog, so there is
     * none to stop.
     */
    public void stopActiveDialog() {
    }
}
