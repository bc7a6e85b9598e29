package com.renmevik.rajvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmevik.rajvpn.service.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone, for runs under Robolectric: it creates the VPN service that the app
 * binds and starts, launches the activities that the app starts (pausing the one below, resuming
 * it when the top one finishes) and moves the clock.
 */
public class Host {

    public final Application app = (Application) RuntimeEnvironment.getApplication();
    public final OpenVpnService vpn = Robolectric.buildService(OpenVpnService.class).create().get();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int startId = 0;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                vpn.onBind(new Intent(app, OpenVpnService.class)));
    }

    /** The launcher activity, as the home screen starts it. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return launch(app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name, main);
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        return type.cast(launch(type.getName(), intent));
    }

    private Activity launch(String className, Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null)
            below.pause().stop();
        try {
            stack.push(Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Launches the activity that the app started last, or returns null when it started none. */
    public Activity next() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || started.getComponent() == null)
            return null;
        return launch(started.getComponent().getClassName(), started);
    }

    /** The user answers the system dialog that the screen on top opened for a result (the VPN consent). */
    public void answer(boolean ok) {
        Activity activity = top();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (request == shadowOf(app).peekNextStartedActivity())
            shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    /** Moves the clock on, running what falls due. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Lets work on other threads go on, in real time, until the condition holds or 20 s pass. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs what is due on the main thread, starts the services that the app started, and closes finished activities. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists each bind among the started services too; binds carry no extras.
            if (service.getExtras() != null && service.getComponent() != null
                    && service.getComponent().getClassName().equals(OpenVpnService.class.getName()))
                vpn.onStartCommand(service, 0, ++startId);
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty() && !stack.peek().get().isFinishing())
                stack.peek().restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen on top shows: its class and the texts and page that it displays. */
    public String describe() {
        Activity activity = top();
        if (activity == null)
            return "(no screen)";
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof WebView)
            out.append("\n  page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }
}
