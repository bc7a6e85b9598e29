/*
 * Runs the main VPN screen. The user picks one of three network tabs ("eti", "etiPro", "du"), a
 * random server from that tab's saved list is stored, and a tap on the button starts or stops an
 * OpenConnect connection through GrantPermissionsActivity. State is shared through UserDefaults
 * preferences and the static Application flags isConnected, isConnectAttempted and isOpenConnect.
 * onCreate wires listeners, then runs initView and initData; onResume builds a new VPNConnector
 * whose callbacks drive updateOpenConnectUI and starts the auto-logout polling. onPause unbinds
 * the connector and removes the polling callbacks, so both are rebuilt on every resume.
 */
package com.renmevik.rajvpn.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.airbnb.lottie.LottieAnimationView;
import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.mdoels.CountryNameCOdeModel;
import com.renmevik.rajvpn.model.OurUtility;
import com.renmevik.rajvpn.service.OpenVpnService;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * The fields below track which tab is selected and how far the connection has got; click handlers,
 * initData and updateOpenConnectUI all keep them in step.
 */
public class DashBoardActivity extends AppCompatActivity {


    private boolean isConnected = true;
    /**
     * Holds the entry chosen by the rotating position in connectSelectedServer; the connection
     * itself targets the first field of the currently selected server preference.
     */
    String currentServer;
    /**
     * Set true for connection states 1, 3, 4 and 5 and false for state 6, each time together with
     * invalidateOptionsMenu.
     */
    boolean vpnConnectedFlag = false;
    /**
     * Together with isEtiProSelected this encodes the tab: "eti" is false/false, "etiPro" is
     * true/true and "du" is true/false.
     */
    private boolean isDuSelected = true;
    /**
     * Decides whether connectToServer routes through a local SSL proxy and which logo the server
     * box shows once connected.
     */
    private boolean isEtiProSelected = false;
    /**
     * Set on the first state-5 update after a connect and cleared again when state 6 arrives.
     */
    boolean hasConnectedOnce = false;
    /**
     * Written by initView: false when the stored selection has a non-empty name after the comma,
     * true when the name part is empty.
     */
    private boolean noServerSelected = true;

    /**
     * Each call to checkAutoLogout replaces the handler and runnable; onPause removes all
     * callbacks of the current handler.
     */
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    /**
     * Delay in milliseconds between auto-logout checks, 5 × 1000 = 5000 ms.
     */
    public long HANDLER_INTERVAL = 5 * 1000;

    /**
     * Tab code: 1 is "eti", 2 is "etiPro", 3 is "du". The default 3 matches the default flag pair
     * for "du". connectSelectedServer maps these codes to network values 0, 2 and 1.
     */
    public int selectedServerType = 3;

    /**
     * Polls the auto-logout preference every HANDLER_INTERVAL while the activity is resumed. The
     * runnable posts itself again after each run, so it keeps going until onPause clears the
     * handler's queue.
     */
    private void checkAutoLogout() {
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                // A fresh UserDefaults on each tick, so a flag changed elsewhere is seen on the
                // next check.
                UserDefaults defaults = new UserDefaults(getApplicationContext());

                // Logs out only while Application.isConnected is false, so an active tunnel is
                // never torn down by this check.
                if (defaults.shouldAutoLogout() && !Application.isConnected) {
                    // Stops any service-side connection attempt before logout clears the stored
                    // session data.
                    stopVpn();
                    logout();

                }

                // Reposts even after logout; logout calls finish, and the resulting onPause
                // removes the pending post.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };

        // Start the handler
        logoutHandler.post(logoutRunnable);

    }

    /**
     * Attaches all click handlers; called once from onCreate, before initView and initData.
     */
    private void initClickListener() {
        //open menu activity
        findViewById(R.id.menuButton).setOnClickListener(view -> {
            // open menu activity
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });


        // select server
        findViewById(R.id.selectServerBox).setOnClickListener(view -> {
            //open server list activity
            Intent intent = new Intent(getApplicationContext(), ServerListActivity.class);
            startActivity(intent);
        });


        // "eti" tab. It can only be changed while isVPNConnected is false, and the tab state
        // changes only if a random server could be picked, so an empty list leaves the previous
        // tab highlighted.
        findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setOnClickListener(view -> { //eti
            if (!isVPNConnected()) {
                if (preSelectRandomServer("eti")) {
                    isDuSelected = false;
                    isEtiProSelected = false;
                    selectedServerType = 1;
                    // Persists the tab so initData restores it on the next create or resume.
                    new UserDefaults(getApplicationContext()).setSelectedServerType("eti");
                    // The selected tab gets the gradient and black text; the other two are cleared
                    // to nullColor with white text.
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.black));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                Toast.makeText(this, "VPN is already connected, please stop it first", Toast.LENGTH_SHORT).show();
            }
        });


        // "etiPro" tab. It follows the same rules as the "eti" handler and sets the true/true flag
        // pair and type 2.
        findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setOnClickListener(view -> {
            if (!isVPNConnected()) {
                if (preSelectRandomServer("etiPro")) {
                    isDuSelected = true;
                    isEtiProSelected = true;
                    selectedServerType = 2;
                    new UserDefaults(getApplicationContext()).setSelectedServerType("etiPro");
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.black));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                Toast.makeText(this, "VPN is already connected, please stop it first", Toast.LENGTH_SHORT).show();
            }
        });


        // "du" tab. It follows the same rules and sets the true/false flag pair and type 3.
        findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setOnClickListener(view -> {

            if (!isVPNConnected()) {
                if (preSelectRandomServer("du")) {
                    isDuSelected = true;
                    isEtiProSelected = false;
                    selectedServerType = 3;
                    new UserDefaults(getApplicationContext()).setSelectedServerType("du");
                    findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.white));
                    ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.black));

                }
            } else {
                Toast.makeText(this, "VPN is already connected, please stop it first", Toast.LENGTH_SHORT).show();
            }
        });

        //start or stop vpn
        findViewById(R.id.imageButton).setOnClickListener(view -> {

            /**
             * ask before disconnecting, otherwise start vpn unless it is already connecting
             */
            if (Application.isConnected) {
                confirmDisconnect();
            } else {
                // State 4 is the connecting state in updateOpenConnectUI, so a second tap while
                // connecting does not start another attempt. A service not bound yet is not
                // connecting.
                if (mConn.service == null || mConn.service.getConnectionState() != 4) {
                    connectSelectedServer();
                }
            }
        });
    }


    /**
     * Restores the tab highlight, flags and type from the saved server type; it does not pick a
     * new random server, so the stored selection is kept. If the saved value matches none of the
     * three keys, the fields keep their current values and no tab is restyled here.
     */
    private void initData() {

        // get selected server from shared preference
        String selectedServer = new UserDefaults(getApplicationContext()).getSelectedServerType();
        if ("eti".equals(selectedServer)) {
            isDuSelected = false;
            isEtiProSelected = false;
            selectedServerType = 1;
            // Writes back the value just read, so the stored type is unchanged.
            new UserDefaults(getApplicationContext()).setSelectedServerType("eti");
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.black));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.white));
        } else if ("etiPro".equals(selectedServer)) {
            isDuSelected = true;
            isEtiProSelected = true;
            selectedServerType = 2;
            new UserDefaults(getApplicationContext()).setSelectedServerType("etiPro");
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.black));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.white));
        } else if ("du".equals(selectedServer)) {
            isDuSelected = true;
            isEtiProSelected = false;
            selectedServerType = 3;
            new UserDefaults(getApplicationContext()).setSelectedServerType("du");
            findViewById(R.id.serverTabSelector).findViewById(R.id.duTV).setBackground(getResources().getDrawable(R.drawable.gradient_orange_yellow));
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV).setBackgroundColor(getResources().getColor(R.color.nullColor));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatProTV)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.etisalatTV)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.serverTabSelector).findViewById(R.id.duTV)).setTextColor(getResources().getColor(R.color.black));
        }


    }

    /**
     * Hides the connecting animation and shows the stored server name and remaining days. It runs
     * from onCreate and again on every onResume, so a selection stored while the activity was away
     * is shown.
     */
    private void initView() {
        findViewById(R.id.lottieAnimation).setVisibility(View.GONE);
        //get user selected server from shared preference
        String userSelectedServer = new UserDefaults(getApplicationContext()).getCurrentlySelectedServer();
        //set the selected server
        if (!userSelectedServer.isEmpty()) {
            // The selection is stored as "ip,name" by saveRandomServerToSharedPreference; for
            // "host,Region" this takes "Region".
            String serverRegion = userSelectedServer.split(",")[1];
            if (!serverRegion.isEmpty()) {
                noServerSelected = false;
                ((TextView) findViewById(R.id.selectServerBox)).setText(serverRegion);
            } else {
                noServerSelected = true;
            }
        }


        //initialized remaining days
        ((TextView) findViewById(R.id.bottomExpiryDateTExt)).setText("Expires: " + new UserDefaults(getApplicationContext()).getRemainingDays() + " days");
    }


    // check if a local port is free or not
    private boolean isLocalPortFree(int port) {
        // Binding a ServerSocket succeeds only if nothing is listening on the port. Closing it
        // releases the port right away, and any IOException from binding counts as busy.
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts states 1, 3, 4 and 5 as active. It returns false while there is no connector or it
     * has no service yet, for example just after onResume.
     */
    private boolean isVPNConnected() {
        if (mConn != null) {
            if (mConn.service != null) {
                int connectionState = mConn.service.getConnectionState();
                // states 1, 3, 4 and 5 count as an active or starting connection
                return connectionState == 1 || connectionState == 3
                        || connectionState == 4
                        || connectionState == 5;
            }
        }
        return false;
    }

    /**
     * Recreated empty on each preSelectRandomServer call.
     */
    ArrayList<CountryNameCOdeModel> countryServers;

    /**
     * Chooses the list for the tab key: "du" reads getDuServerListNew, "etiPro" reads
     * getEtisalatproServersNew and "eti" reads getEtisalatServersNew. An empty list shows a toast
     * and returns false. A key matching none of the three branches returns false with no toast.
     */
    private Boolean preSelectRandomServer(String serverType) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        countryServers = new ArrayList<>();


        if (serverType == "du") {

            /**
             * if du server list is empty return error
             */
            if (defaults.getDuServerListNew().length() <= 0) {

                Toast.makeText(this, "No Server found, please select different network.", Toast.LENGTH_SHORT).show();
                return false;

            } else {

                String duServerList = defaults.getDuServerListNew();
                // Entries are separated by ";", and each entry holds at least five comma-separated
                // fields.
                saveRandomServerToSharedPreference(duServerList.split(";"));
                return true;


            }

        } else if (serverType == "etiPro") {

            /**
             * if etiPro server list is empty return error
             */
            if (defaults.getEtisalatproServersNew().length() <= 0) {

                Toast.makeText(this, "No Server found, please select different network.", Toast.LENGTH_SHORT).show();
                return false;

            } else {

                String etiProServerList = defaults.getEtisalatproServersNew();
                saveRandomServerToSharedPreference(etiProServerList.split(";"));
                return true;

            }
        } else if (serverType == "eti") {

            /**
             * if eti server list is empty return error
             */
            if (defaults.getEtisalatServersNew().length() <= 0) {

                Toast.makeText(this, "No Server found, please select different network.", Toast.LENGTH_SHORT).show();
                return false;

            } else {

                String etiServerList = defaults.getEtisalatServersNew();
                saveRandomServerToSharedPreference(etiServerList.split(";"));
                return true;

            }

        }

        return false;
    }

    /**
     * Picks one entry uniformly at random and stores only its ip and countryName as "ip,name". For
     * a list "a;b;c", nextInt(3) yields 0, 1 or 2.
     */
    private void saveRandomServerToSharedPreference(String[] serverList) {
        int randomIndex = new Random().nextInt(serverList.length);
        String server_prop = serverList[randomIndex];
        String[] server_prop_split = server_prop.split(",");
        // Fields 0 to 4 go to the model constructor in order; an entry with fewer than five fields
        // cannot be built.
        CountryNameCOdeModel server = new CountryNameCOdeModel(server_prop_split[0], server_prop_split[1], server_prop_split[2], server_prop_split[3], server_prop_split[4]);
        // This is the value that initView and connectSelectedServer later split on ",".
        new UserDefaults(getApplicationContext()).setCurrentlySelectedServer(server.ip + "," + server.countryName);
        ((TextView) findViewById(R.id.selectServerBox)).setText(server.getCountryName());
    }

    /**
     * Passes the profile's UUID as a string extra keyed by the package name plus ".UUID" to
     * GrantPermissionsActivity.
     */
    private void startOpenConnectVPN(VpnProfile selectedProfile) {

        Intent start = new Intent(this, GrantPermissionsActivity.class);

        start.putExtra(getPackageName() + ".UUID", selectedProfile.getUUID().toString());
        start.setAction(Intent.ACTION_MAIN);

        startActivity(start);
    }

    /**
     * Mirrors the bound service's state into the screen. It does nothing unless
     * Application.isOpenConnect has been set by connectSelectedServer. States 1 and 3 only set the
     * flags; 4 shows the connecting animation; 5 shows the connected layout; 6 restores the idle
     * layout. Any other state leaves the UI as it is.
     */
    private void updateOpenConnectUI(OpenVpnService service) {

        if (!Application.isOpenConnect) {
            return;
        }


        if (mConn != null) {
            if (mConn.service != null) {
                // The parameter is replaced by the connector's current service, so the state
                // always comes from mConn.
                service = mConn.service;

                int connectionState = service.getConnectionState();

                if (connectionState == 1 || connectionState == 3) {
                    Application.isConnected = false;
                    vpnConnectedFlag = true;
                    invalidateOptionsMenu();
                } else if (connectionState == 6) {
                    // disconnected
                    Application.isConnected = false;
                    findViewById(R.id.lottieAnimation).setVisibility(View.GONE);
                    ((LottieAnimationView)findViewById(R.id.lottieAnimation)).cancelAnimation();
                    findViewById(R.id.connectedText).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.selectLocatoinTExt)).setText("Select Current Location:");
                    findViewById(R.id.selectServerBox).setBackgroundResource(R.drawable.none_fill_with_gray_rounded);
                    findViewById(R.id.theSpeedLayout).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.connectedText)).setText("Disconnected");
                    ((ImageView) findViewById(R.id.imageButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_group_5529));
                    // Clearing the attempt flag on disconnect lets the next tap count as a new
                    // attempt.
                    Application.isConnectAttempted = false;
                    hasConnectedOnce = false;

                    vpnConnectedFlag = false;
                    // invalidate menu
                    invalidateOptionsMenu();


                    // SRC_IN keeps the arrow's shape (its alpha) but paints it entirely in the
                    // tint colour.
                    Drawable arrowForward = getResources().getDrawable(R.drawable.ic_baseline_arrow_forward_ios_24);
                    arrowForward.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.unconnectedServerNameColor), PorterDuff.Mode.SRC_IN));

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_baseline_location_on_24);
                    // setCompoundDrawables uses each drawable's own bounds, so both are sized to
                    // 60 × 60 px before being attached.
                    drawable.setBounds(0, 0, 60, 60);
                    arrowForward.setBounds(0, 0, 60, 60);
                    ((TextView) findViewById(R.id.selectServerBox)).setCompoundDrawables(drawable, null, arrowForward, null);
                    ((TextView) findViewById(R.id.selectServerBox)).setTextColor(getResources().getColor(R.color.unconnectedServerNameColor));


                } else if (connectionState == 4) {
                    // connecting
                    Application.isConnected = false;
                    // State 4 also makes the button handler skip a new connect call, so this
                    // animation stays until the state changes.
                    findViewById(R.id.lottieAnimation).setVisibility(View.VISIBLE);
                    ((LottieAnimationView)findViewById(R.id.lottieAnimation)).playAnimation();
                    ((TextView) findViewById(R.id.connectedText)).setText("Connecting");
                    ((ImageView) findViewById(R.id.imageButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_group_5529));
                    vpnConnectedFlag = true;
                    invalidateOptionsMenu();
                } else if (connectionState == 5) {
                    // connected
                    Application.isConnected = true;
                    findViewById(R.id.lottieAnimation).setVisibility(View.GONE);
                    findViewById(R.id.connectedText).setVisibility(View.VISIBLE);
                    ((LottieAnimationView)findViewById(R.id.lottieAnimation)).cancelAnimation();
                    findViewById(R.id.theSpeedLayout).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.connectedText)).setText("Connected");
                    ((TextView) findViewById(R.id.selectLocatoinTExt)).setText("Status:");
                    ((ImageView) findViewById(R.id.imageButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_group_5531));
                    findViewById(R.id.selectServerBox).setBackgroundResource(R.drawable.light_deep_gray_flil_with_rounded_gray_border);

                    Drawable arrowForward = getResources().getDrawable(R.drawable.ic_baseline_arrow_forward_ios_24);
                    arrowForward.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.selectedServerTextColor), PorterDuff.Mode.SRC_IN));

                    // With etiPro selected the box shows the etisalat drawable; with "eti" or "du"
                    // it shows the du logo.
                    Drawable drawable = isEtiProSelected ? getResources().getDrawable(R.drawable.etisalat) : getResources().getDrawable(R.drawable.ic_du_logo);
                    drawable.setBounds(0, 0, 60, 60);
                    arrowForward.setBounds(0, 0, 60, 60);
                    ((TextView) findViewById(R.id.selectServerBox)).setCompoundDrawables(drawable, null, arrowForward, null);
                    ((TextView) findViewById(R.id.selectServerBox)).setTextColor(getResources().getColor(R.color.selectedServerTextColor));
                    vpnConnectedFlag = true;
                    invalidateOptionsMenu();

                    // Only the first state-5 update after a connect flips this; later updates
                    // leave it true until state 6.
                    if (!hasConnectedOnce) {
                        hasConnectedOnce = true;
                    }


                }
            }
        }


    }


    /**
     * First tries a random port from 12999 to 13998, then keeps drawing from 11999 to 12998 until
     * isLocalPortFree accepts one. The loop has no retry limit.
     */
    public int nextFreePort() {
        // pick a random port
        int localPort = new Random().nextInt(1000) + 12999;

        // check if local port is free
        while (!isLocalPortFree(localPort)) {
            localPort = new Random().nextInt(1000) + 11999;
        }
        // return the free port
        return localPort;
    }


    // on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView and initData run here and again in onResume, so both must be safe to repeat.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_layout);
        initClickListener();
        initView();
        initData();
    }

    @Override
    protected void onPause() {
        // Unbinding stops service callbacks while the screen is hidden. mConn is created in
        // onResume, which Android always calls before onPause.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            // Drops the pending auto-logout post so polling stops until checkAutoLogout runs
            // again.
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A new connector on each resume, because onPause unbinds the previous one. Its onUpdate
        // callbacks are posted to the UI thread because they change views.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                runOnUiThread(() -> {
                    if (Application.isOpenConnect) {

                        // Speed figures are refreshed only in state 5 (connected), read through
                        // the activity's connector.
                        if (DashBoardActivity.this.mConn.service.getConnectionState() == 5) {
                            updateSpeedStats(service);
                        }
                    }

                    updateOpenConnectUI(service);


                });
            }
        };

        initView();
        // Starts polling with a fresh handler; the previous one was cleared in onPause.
        checkAutoLogout();

        initData();

    }

    /**
     * Null until the first onResume, which is why isVPNConnected, updateOpenConnectUI and stopVpn
     * check it first.
     */
    private VPNConnector mConn;

    /**
     * Clears the login flag, validity, the two server lists, remaining days and the auto-logout
     * flag, saves, then opens LoginActivity and finishes this screen.
     */
    void logout() {
        //logout
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setLoggedIn(false);
        defaults.setValidity("");
        defaults.setEtisalatServerList("");
        defaults.setDuServerList("");
        defaults.setRemainingDays("");
        // Resetting the flag means the next login starts with auto-logout switched off.
        defaults.setShouldAutoLogout(false);
        defaults.save();
        //start login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    //confirm disconnect
    void confirmDisconnect() {
        // The dialog is not cancelable, so it closes only through Disconnect or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm!!");
        builder.setMessage("Are you sure want to disconnect Vpn!!");
        builder.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                stopVpn();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // AlertDialog.getButton returns a button only after the dialog is shown, so the colour is
        // applied after show.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    //connect to server using openconnect, through a local ssl tunnel for etiPro
    void connectToServer(String server_real_name) {
        Log.e("VPN IP : ", server_real_name);

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setAnyConnectServer(server_real_name);
        defaults.save();

        VpnProfile profile;
        // Reuses the first stored profile; only when none exists is a new one created.
        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");

        }

        if (isEtiProSelected) {

            try {

                int port_for_local_proxy = nextFreePort();

                // The server string must be "host:port". For "host:443" the helper gets host
                // "host", port 443, the chosen local port and the SNI stored in preferences.
                SSLHelper.runSSL(this, port_for_local_proxy, server_real_name.split(":")[0], Integer.valueOf(server_real_name.split(":")[1]), defaults.getSni());
                // Replaces the target saved above. With local port 13050 the stored server becomes
                // getEncServer() + ":13050".
                defaults.setAnyConnectServer(defaults.getEncServer() + ":" + port_for_local_proxy);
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

    //connect current server
    void connectSelectedServer() {

        if (!Connectivity.isConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        String allServer = null;
        // Network codes differ from the tab codes: type 1 stores 0, type 2 stores 2 and type 3
        // stores 1.
        if (selectedServerType == 1) {
            defaults.setNetwork(0);
            allServer = defaults.getEtisalatServerList();
        } else if (selectedServerType == 2) {
            defaults.setNetwork(2);
            allServer = defaults.getEtiproserverList();
        } else if(selectedServerType == 3) {
            defaults.setNetwork(1);
            allServer = defaults.getDUServerList();
        } else {
            // Reached only if selectedServerType holds a value other than 1, 2 or 3.
            Toast.makeText(getApplicationContext(), "Please select network", Toast.LENGTH_SHORT).show();
            return;
        }
        defaults.save();

        // This list is comma-separated, unlike the ";" lists used by preSelectRandomServer.
        String[] servers = allServer.split(",");

        int nextPosition = defaults.getSelectedServerPosition() + 1;

        // The position wraps around: with 3 servers and a saved position of 2, the next value 3
        // becomes 0.
        if (nextPosition >= servers.length) {
            nextPosition = 0;
        }

        defaults.setSelectedServerPosition(nextPosition);
        defaults.save();

        currentServer = servers[nextPosition];
        // Both flags are set before connecting, so service updates during the attempt reach
        // updateOpenConnectUI.
        Application.isConnectAttempted = true;
        Application.isOpenConnect =true;

        if (!defaults.getCurrentlySelectedServer().isEmpty()) {
            // Connects to field 0 (the ip) of the stored "ip,name", trimmed, and shows field 1 in
            // the server box.
            connectToServer(defaults.getCurrentlySelectedServer().split(",")[0].trim());
            ((TextView) findViewById(R.id.selectServerBox)).setText(defaults.getCurrentlySelectedServer().split(",")[1].trim());
        } else {
            Toast.makeText(this, "Please select a server first", Toast.LENGTH_SHORT).show();
        }


    }



    /**
     * Asks the service to stop when it is bound; OurUtility.stop runs in every case.
     */
    void stopVpn() {
        if (mConn != null) {
            if (mConn.service != null) {
                mConn.service.stopVPN();
            }
        }
        OurUtility.stop();

    }


    /**
     * update the upload and download number
     */
    void updateSpeedStats(OpenVpnService service) {
        // The numbers are shown only when the connector reports valid stats and the tunnel is up.
        // Download shows the bytes received (rxBytes), upload the bytes sent (txBytes).
        if (Application.isConnected && mConn.statsValid) {
            // Any exception from the view lookups or the stats read is printed and skipped, so a
            // failed update leaves the old numbers on screen.
            try {
                ((TextView) findViewById(R.id.theSpeedLayout).findViewById(R.id.downloadNumber)).setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                ((TextView) findViewById(R.id.theSpeedLayout).findViewById(R.id.uploadNumber)).setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Bound to the thread that creates the activity, the main thread.
     */
    final Handler timeoutHandler = new Handler();


    /**
     * When it runs while not connected, it removes its own pending posts from timeoutHandler and
     * stops the VPN.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (!Application.isConnected) {
                timeoutHandler.removeCallbacks(runnable);
                stopVpn();

                Log.e("timeout", "starting again");

            }


        }
    };


    /**
     * Written by networkTest on its background thread, around the download.
     */
    long speedTestStartTime;
    long speedTestEndTime;

    /**
     * Measures throughput by downloading a fixed image into memory and timing it. The result is in
     * kilobits per second, returned as a string, and is 0 when the response is not 200 or anything
     * throws.
     */
    private class networkTest extends AsyncTask<String, String, String> {

        Context context;

        public networkTest(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            int speed = 0;

            HttpURLConnection urlConnection = null;
            try {
                speedTestStartTime = System.currentTimeMillis();
                URL url = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                urlConnection = (HttpURLConnection) url.openConnection();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = urlConnection.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    while (true) {
                        // Reads one byte at a time until the stream ends (-1), keeping the whole
                        // body in memory for the size count.
                        int data = inputStream.read();
                        if (data != -1) {
                            byteArrayOutputStream.write(data);
                        } else {
                            break;
                        }
                    }

                    byteArrayOutputStream.close();

                    long size = byteArrayOutputStream.size();

                    speedTestEndTime = System.currentTimeMillis();

                    // kilobytes per second
                    long kiloBytesPerSecond = (size / 1024) / ((speedTestEndTime - speedTestStartTime) / 1000);

                    // Multiplying by 8 converts to kilobits. Because the input is already a whole
                    // number, the ×100, round and ÷100 steps return it unchanged: 500 becomes
                    // 4000.
                    double scaledSpeed = kiloBytesPerSecond * 8 * 100.0;
                    long roundedSpeed = Math.round(scaledSpeed);
                    speed = (int) (roundedSpeed / 100.0);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            // Non-200 responses and exceptions both leave speed at 0, so the caller cannot tell
            // them apart.
            return "" + speed;
        }

        @Override
        protected void onPostExecute(String s) {
            // The result is not used after the task finishes.
            super.onPostExecute(s);

            runOnUiThread(() -> {
            });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

}
