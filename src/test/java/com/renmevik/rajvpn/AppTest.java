package com.renmevik.rajvpn;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.utils.UserDefaults;

import com.renmevik.rajvpn.activity.DashBoardActivity;
import com.renmevik.rajvpn.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServers;

/**
 * Runs the app under Robolectric with the stand-in servers up; each test starts from a freshly
 * installed app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @BeforeClass
    public static void servers() throws Exception {
        StandInServers.start(new File(System.getProperty("standin.data")),
                new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile());
    }

    @Before
    public void freshApp() {
        Application.isConnected = false;
        Application.isOpenConnect = false;
        Application.isConnectAttempted = false;
        host = new Host();
    }

    @After
    public void stopTunnels() {
        host.vpn.stopVPN();
        com.renmevik.rajvpn.model.OurUtility.stop();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses the positive button of the dialog on screen. */
    protected void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Presses the connect button and grants the VPN consent. */
    protected void start(android.app.Activity screen, int button) {
        screen.findViewById(button).performClick();
        host.next();
        host.answer(true);
    }

    /** Connects from the screen's button; returns whether the tunnel came up. */
    protected boolean connect(android.app.Activity screen, int button) {
        start(screen, button);
        return host.waitFor(() -> host.vpn.getConnectionState() == 5);
    }

    protected UserDefaults prefs() {
        return new UserDefaults(host.app);
    }

    /** Waits for the settings document to be stored, as the app does at start. */
    protected void settingsStored() {
        assertTrue(host.waitFor(() -> !prefs().getConfigURL().isEmpty()));
    }

    /** Fills in the login screen once the settings are stored and presses the button. */
    protected LoginActivity submit(String user, String password) {
        settingsStored();
        LoginActivity login = host.launch(LoginActivity.class, new Intent(host.app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Signs in on the login screen and returns the dashboard that it opens. */
    protected DashBoardActivity login(String user, String password) {
        LoginActivity login = submit(user, password);
        assertTrue(host.waitFor(() -> login.isFinishing()));
        return (DashBoardActivity) host.next();
    }
}
