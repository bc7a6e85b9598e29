/*
 * Shows the stored VPN servers as a selectable list, marks the saved selection and starts a
 * connection when the user picks an entry. initData joins three stored server strings, splits them
 * into records and hands them to the adapter, which calls back onRadioClicked. A pick saves the
 * selection and its server type, stops any session seen through the VPNConnector bound in
 * onResume, and then passes through connectToServer and connectVpn to GrantPermissionsActivity
 * with the profile UUID. For SSL entries connectVpn first starts a local tunnel on a free port and
 * points the saved server at that port.
 */
package com.renmevik.rajvpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.mdoels.CountryNameCOdeModel;
import com.renmevik.rajvpn.model.OurUtility;
import com.renmevik.rajvpn.service.OpenVpnService;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;

public class ServerListActivity extends AppCompatActivity implements CountryListAdapter.onRadioPressedListener {
    /**
     * Filled by initData and passed to the adapter again on every redraw, so the search focus
     * handler and onRadioClicked show the same records.
     */
    ArrayList<CountryNameCOdeModel> countryList;
    /**
     * Stays null until the first onResume, which is why isVPNConnected and disconnectVpn check it
     * before use.
     */
    private VPNConnector mConn;
    private CountryListAdapter adapter = new CountryListAdapter();
    RecyclerView recyclerView;

    /**
     * An active or starting session is stopped before the new connection. An etiPro entry connects
     * through the local SSL tunnel; the others connect without SSL.
     */
    private void checkConnectStatusThenConnect(CountryNameCOdeModel data) {
        if (isVPNConnected())
            disconnectVpn();
        connectToServer(data.getIp(), isEtiPro(data), data.countryName);
    }

    /**
     * Connection type 2 on network 0 or 1 is an etiPro entry.
     */
    private static boolean isEtiPro(CountryNameCOdeModel country) {
        // Integer.parseInt throws NumberFormatException on a non-numeric field; for example
        // network "0" with type "2" gives true, while network "2" gives false whatever the type.
        return (Integer.parseInt(country.getNetwork()) == 1 || Integer.parseInt(country.getNetwork()) == 0) && Integer.parseInt(country.getConnectionType()) == 2;
    }

    private void initClickListener() {
        // Runs from both onCreate and onResume; setting the listener again replaces the earlier
        // one.
        findViewById(R.id.backbutton).setOnClickListener((View view) -> {
            startActivity(new Intent(this, DashBoardActivity.class));
            finish();
        });
    }

    private void initData() {
        String connectedServerIp = "";
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        String server = defaults.getEtisalatServersNew();
        // The three strings are joined with no separator, so each stored list must end with ";" or
        // its last record runs into the first record of the next list.
        server = server + defaults.getEtisalatproServersNew();
        server = server + defaults.getDuServerListNew();
        // Each record needs at least five comma-separated fields, or data[4] throws
        // ArrayIndexOutOfBoundsException; String.split drops trailing empty pieces, but an
        // all-empty input still gives one empty record.
        String[] servers = server.split(";");
        countryList = new ArrayList<>();
        for (String s : servers
        ) {
            String[] data = s.split(",");
            // The saved selection has the form "ip,name", so only its first field is compared with
            // the record's first field.
            if (data[0].equals(defaults.getCurrentlySelectedServer().split(",")[0])) {
                connectedServerIp = data[0];
                // A second field of 1 picks one logo and any other number picks the other;
                // onRadioClicked applies the same test to the header.
                if (Integer.parseInt(data[1]) == 1) {
                    ((ImageView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryLogo)).setImageResource(R.drawable.etisalat);
                } else {
                    ((ImageView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryLogo)).setImageResource(R.drawable.ic_du_logo);
                }
                ((TextView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryName)).setText(data[2]);
            }
            countryList.add(new CountryNameCOdeModel(data[0], data[1], data[2], data[3], data[4]));
        }
        // The ip stays empty when no entry matches the saved selection.
        adapter.initData(countryList, connectedServerIp, this);
    }

    private void initView() {
        ((ImageView) findViewById(R.id.selectedServerLayout).findViewById(R.id.imageView)).setColorFilter(getResources().getColor(R.color.networkTint));
        findViewById(R.id.selectedServerLayout).findViewById(R.id.radioButtonIsChecked).setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(true);
        recyclerView.setAdapter(adapter);
        // Focus hides the selected-server header and redraws the list with no ip marked; losing
        // focus shows the header again but leaves the list unmarked.
        findViewById(R.id.searchboxCard).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.selectedServerText).setVisibility(View.GONE);
                    findViewById(R.id.selectedServerLayout).setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Got the focus", Toast.LENGTH_LONG).show();
                    adapter.initData(countryList, "", ServerListActivity.this);
                } else {
                    findViewById(R.id.selectedServerText).setVisibility(View.VISIBLE);
                    findViewById(R.id.selectedServerLayout).setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "Lost the focus", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((EditText) findViewById(R.id.searchboxCard)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private boolean isLocalPortFree(int port) {
        try {
            // The bind succeeds only when nothing holds the port, and the socket is closed at once
            // so the tunnel can take the port.
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isVPNConnected() {
        if (mConn != null && mConn.service != null) {
            int cstate = mConn.service.getConnectionState();
            // connection states treated as an active or starting VPN session
            return cstate == 1
                    || cstate == 3
                    || cstate == 4
                    || cstate == 5;
        }

        return false;
    }

    private void startOpenConnectVPN(VpnProfile profile) {
        Intent startVPN = new Intent(this, GrantPermissionsActivity.class);
        // GrantPermissionsActivity finds the profile by the extra stored under the package name
        // followed by ".UUID".
        startVPN.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        startActivity(startVPN);
    }

    void connectVpn(String ip, Boolean isSSL) {
        Log.e("VPN IP : ", ip);

        UserDefaults ud = new UserDefaults(getApplicationContext());
        // Saved before the SSL branch so the plain path connects to the ip as given; the SSL path
        // overwrites it below.
        ud.setAnyConnectServer(ip);
        ud.save();

        VpnProfile profile;

        // Reuses the first profile the manager returns and creates one only when none exist, so
        // every server shares a single profile.
        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            profile = ProfileManager.create("1.1.1.1");
        }

        if (isSSL) {
            try {
                int port = nextFreePort();
                // The ip must have the form host:port; with no port part the index throws, and the
                // catch below resets the attempt flag and shows a toast.
                SSLHelper.runSSL(ServerListActivity.this, port, ip.split(":")[0], Integer.valueOf(ip.split(":")[1]), ud.getSni());
                // The profile is pointed at the local tunnel: with port 13250 the saved server
                // becomes the encryption server followed by ":13250".
                ud.setAnyConnectServer(ud.getEncServer() + ":" + port);
                ud.save();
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

    void connectToServer(String ip, Boolean isSSL, String countryname) {
        if (Connectivity.isConnected(getApplicationContext())) {
            Application.isConnectAttempted = true;
            Application.isOpenConnect = true;
            // Stored in the same "ip,name" form that initData reads back with split(",")[0].
            new UserDefaults(getApplicationContext()).setCurrentlySelectedServer(ip + "," + countryname);
            connectVpn(ip, isSSL);
        } else {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    void disconnectVpn() {
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        // Called whether or not a service was bound.
        OurUtility.stop();
    }

    public int nextFreePort() {
        // The first try falls in 12999 to 13998 and each retry in 11999 to 12998; the loop ends
        // only when a free port is found.
        int port = new Random().nextInt(1000) + 12999;
        while (true) {
            if (isLocalPortFree(port)) {
                return port;
            } else {
                port = new Random().nextInt(1000) + 11999;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        findViewById(R.id.searchboxCard).clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initClickListener, initView and initData look up their
        // views.
        setContentView(R.layout.fragment_select_country);
        initClickListener();
        initView();
        initData();
    }

    @Override
    public void onRadioClicked(int position, CountryNameCOdeModel country) {
        // Redraws the list with the picked ip marked before the header is updated to match.
        adapter.initData(countryList, country.ip, this);
        ((TextView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryName)).setText(country.countryName);
        if (Integer.parseInt(country.getNetwork()) == 1)
            ((ImageView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryLogo)).setImageResource(R.drawable.etisalat);
        else ((ImageView) findViewById(R.id.selectedServerLayout).findViewById(R.id.countryLogo)).setImageResource(R.drawable.ic_du_logo);
        new UserDefaults(getApplicationContext()).setCurrentlySelectedServer(country.ip + "," + country.countryName);
        // Examples: network 0 with type 2 gives "etiPro", network 1 with type 1 gives "eti", and
        // network 0 with type 1 falls through to "du".
        if (isEtiPro(country)) {
            new UserDefaults(getApplicationContext()).setSelectedServerType("etiPro");
        } else if (Integer.parseInt(country.getNetwork()) == 1 && Integer.parseInt(country.getConnectionType()) == 1) {
            new UserDefaults(getApplicationContext()).setSelectedServerType("eti");
        } else {
            new UserDefaults(getApplicationContext()).setSelectedServerType("du");
        }
        checkConnectStatusThenConnect(country);
        // Closes the list after connecting has started, so GrantPermissionsActivity or the
        // previous screen is shown next.
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on every resume; its empty onUpdate means it serves only to
        // reach the service for state checks and stopping.
        mConn = new VPNConnector(ServerListActivity.this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {

            }
        };
        initClickListener();
    }

    /**
     * Releases the connector made in onResume, which makes a new one.
     */
    @Override
    protected void onPause() {
        mConn.unbind();
        super.onPause();
    }
}
