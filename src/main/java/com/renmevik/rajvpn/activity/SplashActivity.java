/*
 * Splash screen that waits three seconds and then routes the user to setup, the terms screen,
 * login or the dashboard. Missing stored config leads to fetchRemoteConfig, which reads a remote
 * document, saves its URLs and then routes. With config present, a VPNConnector is bound and its
 * onUpdate chooses the route from the connection state, the auto-logout flag and the login state.
 * The pending delay and the connector are released in onPause and onDestroy.
 */
package com.renmevik.rajvpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.service.OpenVpnService;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set only once stored config is found, so both lifecycle methods null-check it.
     */
    private VPNConnector mConn;
    /**
     * Built with the current thread's looper, so the delayed check runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private void calculateTime() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                userDefaultCheck();
            }
        }, 3000);
    }

    private void userDefaultCheck() {
        UserDefaults prefs = new UserDefaults(getApplicationContext());
        // Either value empty sends the user through the remote fetch, and the connector is not
        // bound on that path.
        if (prefs.getConfigURL().isEmpty() || prefs.getDUServerList().isEmpty()) {
            fetchRemoteConfig();
            return;
        }

        mConn = new VPNConnector(SplashActivity.this, true) {

            @Override
            public void onUpdate(OpenVpnService service) {
                // Every state other than 5 takes the login checks; state 5 skips them and goes
                // straight to the dashboard.
                if (service.getConnectionState() != 5) {
                    UserDefaults ud = new UserDefaults(SplashActivity.this.getApplicationContext());
                    if (ud.shouldAutoLogout()) {
                        try {
                            // The service may be missing here, so a failure is caught and the
                            // logout still goes ahead.
                            mConn.service.stopVPN();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Clears the login state and the stored server lists so the next screen
                        // starts from a logged-out user.
                        ud.setLoggedIn(false);
                        ud.setValidity("");
                        ud.setEtisalatServerList("");
                        ud.setDuServerList("");
                        ud.setRemainingDays("");
                        ud.setShouldAutoLogout(false);
                        ud.save();
                        if (prefs.isTos()) {
                            checkLoginAndRoute();
                        } else {
                            openTosActivity();
                        }
                        return;
                    } else {
                        // A logged-in user with no auto-logout pending falls through to the
                        // dashboard below.
                        if (!ud.isLoggedIn()) {
                            if (prefs.isTos()) {
                                checkLoginAndRoute();
                            } else {
                                openTosActivity();
                            }
                            return;
                        }
                    }

                } else {
                    Application.isOpenConnect = true;
                    Application.isConnected = true;
                }
                openDashboard();
            }
        };
    }

    void fetchRemoteConfig() {
        final UserDefaults defaults = new UserDefaults(getApplicationContext());
        // Routing happens only in the success listener, and only when "so_url" is present and
        // non-empty; otherwise the splash stays open.
        Application.getInstance()
                .ref.get()
                .addOnSuccessListener(document -> {
                    if (document != null && document.exists()) {
                        String newConfigUrl = document.getString("so_url");
                        String newPushUrl = document.getString("push_url");
                        String privacyUrl = document.getString("privacyUrl");
                        String aboutUrl = document.getString("aboutUrl");
                        String termUrl = document.getString("termUrl");
                        String faqUrl = document.getString("faqUrl");
                        String disclaimerUrl = document.getString("disclaimerUrl");
                        // The other six fields are saved as returned, including null, once
                        // "so_url" is usable.
                        if (newConfigUrl != null && !newConfigUrl.isEmpty()) {
                            defaults.setConfigURL(newConfigUrl);
                            defaults.setPushUrl(newPushUrl);
                            defaults.setPrivacyUrl(privacyUrl);
                            defaults.setAboutUrl(aboutUrl);
                            defaults.setTermUrl(termUrl);
                            defaults.setFaqUrl(faqUrl);
                            defaults.setDisclaimerUrl(disclaimerUrl);
                            defaults.save();
                            if (defaults.isTos()) {
                                checkLoginAndRoute();
                            } else {
                                openTosActivity();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Something wrong with google", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(exception -> {
                    exception.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Somethings wrong with google", Toast.LENGTH_SHORT).show();
                });

    }

    /**
     * Finishing removes the splash from the back stack, so back from the dashboard does not return
     * here.
     */
    void openDashboard() {
        startActivity(new Intent(this, DashBoardActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        calculateTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the three seconds pass routes nowhere.
        handler.removeCallbacksAndMessages(null);
        // Also runs after onPause has unbound the connector, since onPause does not clear the
        // field.
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
    }

    @Override
    protected void onPause() {
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }

    /**
     * Any one of these conditions sends the user to login: empty user name, empty password, either
     * stored server list empty, or not logged in.
     */
    void checkLoginAndRoute() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getUserName().isEmpty() ||
                defaults.getPassword().isEmpty() ||
                defaults.getEtisalatServerList().length() <= 0 ||
                defaults.getDUServerList().length() <= 0 ||
                !defaults.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return;
        } else {
            openDashboard();
        }
    }

    void openTosActivity() {
        startActivity(new Intent(this, TOSActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
