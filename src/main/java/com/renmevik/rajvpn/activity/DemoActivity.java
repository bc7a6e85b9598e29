/*
 * Runs the main VPN screen after login. The user picks one of three network radio buttons and taps
 * the state image; connectVpn then takes the next server from that network's comma-separated list
 * and hands a profile to GrantPermissionsActivity. A VPNConnector created in onResume and unbound
 * in onPause delivers service updates, and updateOpenConnectUI turns the numeric connection state
 * into the status text, spinner, menu variant and radio visibility, while updateStats fills the
 * traffic panel. The static flags on Application are shared with those callbacks and decide what a
 * tap on the state image does. A handler loop checks the stored auto-logout flag while the screen
 * is in the foreground.
 */
package com.renmevik.rajvpn.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.model.OurUtility;
import com.renmevik.rajvpn.service.OpenVpnService;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Random;

public class DemoActivity extends AppCompatActivity {
    ImageButton networkButton;
    String selectedServer;
    /**
     * Makes the bandwidth test run once per connection: it is set when state 5 first starts
     * networkTest and cleared in state 6, so repeated updates while connected start no new
     * downloads.
     */
    boolean speedTestStarted = false;
    /**
     * Written from the worker thread of networkTest and read there to get the elapsed download
     * time.
     */
    long speedTestStartTime;
    long speedTestEndTime;
    /**
     * Thresholds in kbps that networkTest.onPostExecute compares the measured rate against.
     */
    public int AVERAGE_BANDWIDTH = 550;
    public int GOOD_BANDWIDTH = 2000;
    public int POOR_BANDWIDTH = 150;
    Toolbar toolbar;
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates; every place that changes it calls
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    boolean isVpnActive = false;
    RadioButton etisalatRadio, duRadio, etisalatProRadio;
    private RadioGroup radioGroup;
    private VPNConnector mConn;
    LinearLayout statsLayout;
    private TextView tvStatus, tvSessionTime, tvDownSpeed, tvUpSpeed, tvRemainingDays,userName;
    ImageView stateImage;
    public long HANDLER_INTERVAL = 5000;// in millisecond
    private Runnable logoutRunnable;
    private Handler logoutHandler;

    /**
     * Starts a self-repeating check on the main thread: the runnable runs at once, then reposts
     * itself every HANDLER_INTERVAL ms (5000 ms, so 5 s). When the stored flag asks for
     * auto-logout and no tunnel is connected, it stops the VPN and logs out. onResume calls this
     * each time with a new Handler, and onPause removes every pending callback, so the loop lives
     * only while the activity is resumed.
     */
    private void checkAutoLogout() {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                if (userDefaults.shouldAutoLogout() && !Application.isConnected) {
                    stopVpn();
                    logout();
                }
                // The repost is unconditional; only onPause's removeCallbacksAndMessages(null)
                // ends the loop.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        logoutHandler.post(logoutRunnable);
    }

    private void copyCredential() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // Builds two labelled lines from the stored user name and password and puts them on the
        // primary clip.
        String body = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Login Credential", body);
        clipboardManager.setPrimaryClip(data);
        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Probes a port by binding a ServerSocket to it and closing it at once; any IOException, such
     * as the port already being bound, counts as not free. Another process can still take the port
     * between this probe and its later use.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds an ACTION_SEND intent whose body holds user name, password and expiry, limits it to
     * one mail app with setPackage and wraps it in a chooser. Any exception from starting it is
     * printed and dropped, so the menu item then does nothing visible.
     */
    private void sendCredentialViaMail() {
        try {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            String body = "Username : " + userDefaults.getUserName() + "\nPassword : " + userDefaults.getPassword() + "\nExpiry Date : " + userDefaults.getValidity();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Login Credential");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType("text/html");
            intent.setPackage("com.google.android.gm");
            startActivity(Intent.createChooser(intent, "Send mail"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the radio buttons that the stored flags enable, then checks the one matching the
     * stored network code: 0 checks etisalatRadio, 1 checks duRadio, any other value checks
     * etisalatProRadio. connectVpn writes these same codes, so the last used network is selected
     * again on the next launch. If the stored network's button is hidden, that button is not
     * checked and the user has to pick one.
     */
    private void setRadioButton() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.isShowEtisalat()) {
            etisalatRadio.setVisibility(View.VISIBLE);
        } else {
            etisalatRadio.setVisibility(View.GONE);
        }
        if (defaults.isShowEtisalatPro()) {
            etisalatProRadio.setVisibility(View.VISIBLE);
        } else {
            etisalatProRadio.setVisibility(View.GONE);
        }
        if (defaults.isShowDu()) {
            duRadio.setVisibility(View.VISIBLE);
        } else {
            duRadio.setVisibility(View.GONE);
        }
        if (defaults.getNetwork() == 0) {
            if (defaults.isShowEtisalat()) {
                etisalatRadio.setChecked(true);
            }
            if (defaults.isShowEtisalatPro()) {
                etisalatProRadio.setChecked(false);
            }
            if (defaults.isShowDu()) {
                duRadio.setChecked(false);
            }
        } else if (defaults.getNetwork() == 1) {
            if (defaults.isShowDu()) {
                duRadio.setChecked(true);
            }
            if (defaults.isShowEtisalat()) {
                etisalatRadio.setChecked(false);
            }
            if (defaults.isShowEtisalatPro()) {
                etisalatProRadio.setChecked(false);
            }
        } else {
            if (defaults.isShowEtisalatPro()) {
                etisalatProRadio.setChecked(true);
            }
            if (defaults.isShowEtisalat()) {
                etisalatRadio.setChecked(false);
            }
            if (defaults.isShowDu()) {
                duRadio.setChecked(false);
            }
        }
    }

    /**
     * Opens HtmlActivity with the "value" extra choosing which page it shows, then finishes this
     * activity so it leaves the back stack.
     */
    private void showDisclaimer() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1002);
        startActivity(intent);
        finish();
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1001);
        startActivity(intent);
        finish();
    }

    private void showTerms() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1003);
        startActivity(intent);
        finish();
    }

    /**
     * Measures download bandwidth once the tunnel is connected. doInBackground downloads one fixed
     * image on a worker thread and returns the rate in kbps as a string; it returns "0" on a
     * non-200 response or any exception. onPostExecute rates that number, sets an icon and a text
     * tag on networkButton and shows it; showNetworkInfo later displays the tag.
     */
    private class networkTest extends AsyncTask<String, String, String> {
        Context context;

        public networkTest(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            int kbps = 0;
            try {
                // Taken before the connection is opened, so connect time and the wait for the
                // response count toward the elapsed time.
                speedTestStartTime = System.currentTimeMillis();
                URL url = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int next;
                    // Reads one byte per call and keeps the whole body in memory, though only its
                    // size is used afterwards.
                    while ((next = in.read()) != -1) {
                        outputStream.write(next);
                    }
                    outputStream.close();

                    long total = outputStream.size();
                    speedTestEndTime = System.currentTimeMillis();
                    // Integer division in KiB and milliseconds: 2048000 bytes over 10500 ms gives
                    // 2000 * 1000 / 10500 = 190 KiB/s, times 8 is 1520 kbps, which rates as Good
                    // Network.
                    long speed = (total / 1024) * 1000 / (speedTestEndTime - speedTestStartTime);
                    // speed is already a whole number, so rounding to two places leaves speed * 8
                    // unchanged: 190 KiB/s becomes 1520. If the elapsed time were 0 ms, the long
                    // division above would throw ArithmeticException, which the catch turns into a
                    // result of "0".
                    kbps = (int) (Math.round(speed * 8 * 100.0) / 100.0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return kbps  + "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String kbs) {
            super.onPostExecute(kbs);
            // onPostExecute already runs on the UI thread, so this runnable executes immediately.
            runOnUiThread(() -> {
                try {
                    // Thresholds in kbps: up to 150 is bad, 151 to 550 is average and above 550
                    // is good.
                    if (Integer.parseInt(kbs) <= POOR_BANDWIDTH) {
                        // A failed or non-200 download returns "0", which also lands in this Bad
                        // Network branch.
                        networkButton.setTag("Bad Network");
                        networkButton.setBackgroundResource(R.drawable.ic_bad);
                    } else if (Integer.parseInt(kbs) > POOR_BANDWIDTH && Integer.parseInt(kbs) <= AVERAGE_BANDWIDTH) {
                        networkButton.setTag("Average Network");
                        networkButton.setBackgroundResource(R.drawable.ic_average);
                    } else if (Integer.parseInt(kbs) > AVERAGE_BANDWIDTH) {
                        networkButton.setTag("Good Network");
                        networkButton.setBackgroundResource(R.drawable.ic_good);
                    }
                    networkButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Only forwards the profile's UUID, under a key prefixed with the package name;
     * GrantPermissionsActivity does the work of starting the tunnel.
     */
    private void startOpenConnectVPN(VpnProfile profile) {
        Intent intent = new Intent(DemoActivity.this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Maps the service's connection state onto the screen and does nothing unless connectVpn has
     * set isOpenConnect. States 1 and 3 only mark the VPN active for the menu. State 4 shows the
     * spinner and hides the radios, and state 5 shows the connected image and starts the speed
     * test once. State 6 clears the shared flags and restores the idle screen. Any other state
     * value leaves the UI unchanged.
     */
    private void updateOpenConnectUI(OpenVpnService s) {
        if (!Application.isOpenConnect) {
            return;
        }

        if (mConn != null && mConn.service != null) {
            switch (mConn.service.getConnectionState()) {
                case 1:
                case 3: {
                    // In states 1 and 3 isConnected stays false, but the menu variant with a
                    // disconnect item is shown.
                    Application.isConnected = false;
                    isVpnActive = true;
                    invalidateOptionsMenu();
                    break;
                }
                case 4: {
                    tvStatus.setText(R.string.connecting);
                    Application.isConnected = false;
                    // StartAnimVpnLoading sets its own status text, so the text shown during state
                    // 4 is "Connecting VPN", not the connecting string set above.
                    StartAnimVpnLoading();
                    isVpnActive = true;
                    invalidateOptionsMenu();
                    onConnecting();
                    radioGroup.setVisibility(View.INVISIBLE);
                    break;
                }
                case 5: {
                    tvStatus.setText(R.string.connected);
                    Application.isConnected = true;
                    StopAnimVpnLoading();
                    resetState();
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connected));
                    isVpnActive = true;
                    invalidateOptionsMenu();
                    if (!speedTestStarted) {
                        speedTestStarted = true;
                        new networkTest(getApplicationContext()).execute();
                    }
                    radioGroup.setVisibility(View.INVISIBLE);
                    break;
                }
                case 6: {
                    tvStatus.setText(R.string.disconnected);
                    Application.isConnected = false;
                    // Clearing isConnectAttempted makes the next tap on the state image call
                    // connectVpn instead of confirmDisconnect.
                    Application.isConnectAttempted = false;
                    speedTestStarted = false;
                    networkButton.setVisibility(View.INVISIBLE);
                    StopAnimVpnLoading();
                    resetState();
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connect_icon));
                    isVpnActive = false;
                    invalidateOptionsMenu();
                    statsLayout.setVisibility(View.INVISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Takes a "host:port" string, stores it as the server and reuses the first stored profile, or
     * creates one if none exists. With etisalatProRadio checked, it starts an SSLHelper tunnel
     * from a free local port to that host and port using the stored SNI, then rewrites the server
     * to getEncServer() plus ":" plus that local port. For example, "h:443" with local port 13210
     * stores getEncServer() + ":13210". A value without ":" throws in that branch, which clears
     * isConnectAttempted and shows a toast.
     */
    void connectToServer(String value) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(value);
        defaults.save();
        VpnProfile profile;
        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");
        }
        if (etisalatProRadio.isChecked()) {
            try {
                int localPort = nextFreePort();
                // The port part goes through Integer.valueOf, so a non-numeric port also ends in
                // the catch below.
                SSLHelper.runSSL(DemoActivity.this, localPort, value.split(":")[0], Integer.valueOf(value.split(":")[1]), defaults.getSni());
                defaults.setAnyConnectServer(defaults.getEncServer() + ":" + localPort);
                defaults.save();
                startOpenConnectVPN(profile);
            } catch (Exception e) {
                e.printStackTrace();
                Application.isConnectAttempted = false;
                Toast.makeText(getApplicationContext(), "Could not connect to server.", Toast.LENGTH_SHORT).show();
            }
        } else {
            startOpenConnectVPN(profile);
        }
    }
    /**
     * Chooses the server list for the checked radio button and saves its network code for
     * setRadioButton. It then advances the stored position by one, wrapping past the end, so each
     * call, including a retry, takes the next server. Example: list "a, b, c" with stored position
     * 2 gives 3, which wraps to 0, so "a" is used. One position is shared by all three lists.
     */
    void connectVpn() {
        if (Connectivity.isConnected(getApplicationContext())) {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            String serverList;
            if (etisalatRadio.isChecked()) {
                serverList = defaults.getEtisalatServerList();
                defaults.setNetwork(0);
            } else if (etisalatProRadio.isChecked()) {
                defaults.setNetwork(2);
                serverList = defaults.getEtiproserverList();
            } else if (duRadio.isChecked()) {
                defaults.setNetwork(1);
                serverList = defaults.getDUServerList();
            } else {
                Toast.makeText(getApplicationContext(), "Please select network", Toast.LENGTH_SHORT).show();
                return;
            }
            defaults.save();
            // An empty list string splits into a single empty entry, so an empty server string is
            // passed on.
            String[] data = serverList.split(",");
            int value = defaults.getSelectedServerPosition();
            value++;
            if (value >= data.length) {
                value = 0;
            }
            defaults.setSelectedServerPosition(value);
            defaults.save();
            selectedServer = data[value];
            // Both flags are set before connecting; the state image tap then asks to disconnect,
            // and updateOpenConnectUI starts reacting to service updates.
            Application.isConnectAttempted = true;
            Application.isOpenConnect = true;
            connectToServer(selectedServer.trim());
        } else {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The service call is skipped when no connector or service is bound; the rest still runs, so
     * the spinner is stopped either way.
     */
    void stopVpn() {
        if (mConn!=null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        OurUtility.stop();
        StopAnimVpnLoading();
    }

    void resetState() {
    }

    final Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!Application.isConnected) {
                handler.removeCallbacks(runnable);
                stopVpn();
                connectVpn();
                Log.e("timeout", "starting again");
            }
        }
    };

    /**
     * Called from onUpdate only in state 5. The panel is shown only when isConnected is set and
     * the connector reports valid stats. Session time comes from the service's start time, and the
     * two speed labels show the transmitted and received byte deltas of the latest update. Any
     * exception is printed and the panel is left as it was.
     */
    void updateStats(OpenVpnService s) {
        boolean showStats = Application.isConnected && mConn.statsValid;
        try {
            if (showStats) {
                statsLayout.setVisibility(View.VISIBLE);
                tvSessionTime.setText(OpenVpnService.formatElapsedTime(s.startTime.getTime()));
                tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            } else {
                statsLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The runnable passes itself as the end action, so each 1200 ms full turn starts the next one
     * and the image spins until StopAnimVpnLoading cancels it.
     */
    public void StartAnimVpnLoading() {
        stateImage.setImageResource(R.drawable.ic_loading);
        tvStatus.setText("Connecting VPN");

        Runnable rotateImage = new Runnable() {
            @Override
            public void run() {

                stateImage.animate().rotationBy(360).withEndAction(this).setDuration(1200).setInterpolator(new LinearInterpolator()).start();

            }
        };
        rotateImage.run();
    }

    /**
     * ViewPropertyAnimator runs end actions only when an animation ends normally, so cancel()
     * breaks the chain. Resetting the rotation to 0 makes the next image appear upright.
     */
    public void StopAnimVpnLoading() {
        stateImage.clearAnimation();
        stateImage.animate().cancel();
        stateImage.setRotation(0);

    }


    /**
     * Wraps the base context so that views this activity inflates pass through ViewPump's
     * inflation hooks.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Picks a random port in 12999–13998 first (for example, nextInt 211 gives 13210) and then
     * keeps drawing from 11999–12998 until isLocalPortFree accepts one. It loops with no limit if
     * no port in that range is free.
     */
    public int nextFreePort() {
        int port = new Random().nextInt(1000) + 12999;
        while (true) {
            if (isLocalPortFree(port)) {
                return port;
            } else {
                port = new Random().nextInt(1000) + 11999;
            }
        }
    }

    /**
     * Binds the views, shows the version name in the toolbar title, and wires the state image to
     * either confirm a disconnect or start a connection, depending on the shared flags. mConn is
     * not created here; onResume creates it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        toolbar = findViewById(R.id.toolbar);
        radioGroup = findViewById(R.id.radioGroup);
        etisalatRadio = findViewById(R.id.eti);
        duRadio = findViewById(R.id.du);
        etisalatProRadio = findViewById(R.id.eti_pro);
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // If the package lookup fails, the catch below falls back to the plain app name.
            textView.setText(getResources().getString(R.string.app) + " (V" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            textView.setText(R.string.app);
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        networkButton = findViewById(R.id.networkbtn);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        statsLayout = findViewById(R.id.stats);
        statsLayout.setVisibility(View.INVISIBLE);
        stateImage = findViewById(R.id.img_state);
        tvStatus = findViewById(R.id.tv_status);
        userName=findViewById(R.id.username);
        UserDefaults defaults=new UserDefaults(getApplicationContext());
        tvRemainingDays.setText("Expiry: "+defaults.getValidity());
        userName.setText(defaults.getUserName());
        stateImage.setOnClickListener(v -> {
            if (Application.isConnectAttempted || Application.isConnected) {
                confirmDisconnect();
            } else {
                connectVpn();
            }
        });
        networkButton.setOnClickListener(view -> showNetworkInfo());
        setRadioButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // isVpnActive picks the menu variant with or without the disconnect item.
        if (isVpnActive)
            getMenuInflater().inflate(R.menu.customer_menu, menu);
        else
            getMenuInflater().inflate(R.menu.customer_menu_without_disconnect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // These three items are consumed and return true with no action.
            case R.id.menu_sub:
            case R.id.menu_account:
            case R.id.menu_refund_policy:
                break;
            case R.id.menu_about:
                openAbout();
                break;
            case R.id.menu_disconnect:
                confirmDisconnect();
                break;
            case R.id.menu_policy:
                showPrivacyPolicy();
                break;
            case R.id.menu_disclaimer:
                showDisclaimer();
                break;
            case R.id.menu_faq:
                openFaq();
                break;
            case R.id.menu_copy:
                copyCredential();
                break;
            case R.id.menu_mail:
                sendCredentialViaMail();
                break;
            case R.id.menu_terms:
                showTerms();
                break;
            case R.id.menu_website:
                openWebsite();
                break;
            case R.id.menu_facebook:
                openFacebook();
                break;
            case R.id.menu_logout:
                confirmLogout();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Depends on onResume having created mConn, which the activity lifecycle guarantees before any
     * onPause. Unbinding stops service updates until the next onResume, and clearing the handler
     * ends the auto-logout loop.
     */
    @Override
    protected void onPause() {
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is bound on every resume. Its updates are posted to the UI thread
        // because both UI methods touch views. Stats are refreshed only in state 5, and every
        // update goes on to updateOpenConnectUI.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                runOnUiThread(() -> {
                    if (Application.isOpenConnect) {
                        if (DemoActivity.this.mConn.service.getConnectionState() == 5)
                            updateStats(service);
                    }
                    updateOpenConnectUI(service);
                });
            }
        };
        checkAutoLogout();
    }

    void onConnecting() {
    }

    /**
     * Clears the stored login state, validity and two of the server lists, and turns off
     * auto-logout so the check loop no longer fires. It then replaces this screen with
     * LoginActivity. The stored user name and password are not cleared here.
     */
    void logout() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setLoggedIn(false);
        defaults.setValidity("");
        defaults.setEtisalatServerList("");
        defaults.setDuServerList("");
        defaults.setRemainingDays("");
        defaults.setShouldAutoLogout(false);
        defaults.save();
        startActivity(new Intent(DemoActivity.this, LoginActivity.class));
        finish();
    }


    void openAbout() {
        Intent i = new Intent(DemoActivity.this, HtmlActivity.class);
        i.putExtra("value", 1004);
        startActivity(i);
        finish();
    }

    /**
     * Shows a dialog that cannot be cancelled and stops the VPN only on the positive button. The
     * connection flags are reset only when the service later reports state 6 to
     * updateOpenConnectUI.
     */
    void confirmDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm!!");
        builder.setMessage("Are you sure want to disconnect Vpn!!");
        builder.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopVpn();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        // getButton returns the button only after show() has created the dialog, which is why the
        // button colour is set here.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Opens the page with ACTION_VIEW; if no app can handle it, the exception is printed and
     * nothing else happens.
     */
    void openFacebook() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/examplepage"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openFaq() {
        Intent intent = new Intent(DemoActivity.this, HtmlActivity.class);
        intent.putExtra("value", 1005);
        startActivity(intent);
        finish();
    }

    /**
     * Same dialog pattern as confirmDisconnect, but the positive button stops the VPN and then
     * calls logout, which finishes this activity.
     */
    void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm!!");
        builder.setMessage("Are you sure want to log out!!");
        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopVpn();
                logout();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }


    /**
     * Shows a single-button dialog titled with the app name, which must be closed with OK because
     * it cannot be cancelled.
     */
    void showAlert(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.app));
        alert.setMessage(msg);
        alert.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * The tag is the rating text that networkTest.onPostExecute sets in the same step that makes
     * the button visible.
     */
    void showNetworkInfo() {
        showAlert(networkButton.getTag().toString());
    }

    /**
     * Same ACTION_VIEW pattern as openFacebook, with any exception printed and dropped.
     */
    void openWebsite() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
