/*
 * Runs the login screen. A click on the login button checks that both fields are filled and the
 * device is online, then attemptLogin settles the device ID and sendLoginRequest posts the
 * credentials and device details to the stored config URL. When the reply carries response code
 * "1" and a non-empty ip_bundle, the code does four things: it stores the credentials and server
 * fields, splits the bundle into three server lists in parseServerArray, queues a 12-hour
 * auto-logout job and opens the dashboard. The deviceId and loginButton fields are shared across
 * these steps: the request path disables the button and the Volley callbacks enable it again.
 */
package com.renmevik.rajvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.utils.AutoLogout;
import app.utils.Connectivity;
import app.utils.UserDefaults;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.renmevik.rajvpn.Application;
import com.renmevik.rajvpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the login_fragment layout, so they are null until setContentView
     * and findViewById have run.
     */
    EditText usernameInput, passwordInput;
    TextView statusText;
    /**
     * True while the password is masked, which matches the PasswordTransformationMethod set in
     * onCreate; the toggle in initView flips it.
     */
    boolean passwordVisible = true;
    /**
     * Loaded from the saved udid in onCreate only when a username was saved; otherwise
     * attemptLogin builds it on first use.
     */
    String deviceId;
    Button loginButton;

    /**
     * Joins nine Build fields and the given suffix with hyphens, lowercases the result, then
     * removes underscores and spaces. For example, a model of "Pixel 7" contributes "pixel7".
     * Hyphens stay, and the string changes whenever any of those Build fields changes.
     */
    public static String UniqueDeviceId(String deviceID) {

        String deviceInfo = Build.BOARD + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER + "-" + Build.PRODUCT + "-" + Build.BOOTLOADER + "-" + Build.DISPLAY + "-" + Build.HOST + "-" + Build.ID + "-" + deviceID;

        String result = deviceInfo.toLowerCase();
        try {
            // replaceAll takes a regex, but "_" and " " have no special meaning in one, so each
            // call is a plain character removal.
            result = result.replaceAll("_", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            result = result.replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes the login button open DashBoardActivity directly, without going through attemptLogin
     * or sending a request.
     */
    private void initClickListener() {

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getApplicationContext(), DashBoardActivity.class);
                startActivity(in);

            }
        });
    }

    /**
     * Sets up the eye button that switches the password field between masked and plain text and
     * swaps the icon to match.
     */
    private void initView() {

        ImageButton passwordVisibilityToggle = findViewById(R.id.toggleVisibilityPassword);


        passwordVisibilityToggle.setOnClickListener(v -> {


            // A null transformation method shows the raw text; a new PasswordTransformationMethod
            // masks it again.
            if (passwordVisible) {
                passwordVisibilityToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye_hidden));
                passwordVisible = false;
                passwordInput.setTransformationMethod(null);

            } else {
                passwordVisible = true;
                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                passwordVisibilityToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye_visible));
            }

        });

    }

    /**
     * Keeps only entries whose platform is "all" or "android" and whose type is 1 or 2, and sorts
     * them into three lists. Each list is kept twice: as plain comma-separated addresses, and as
     * "address,network,ipName,countryCode,connectionType;" records. For example, network 1 with
     * connection_type 2 goes only to the etipro list, using its ssl_ip. Network 1 with
     * connection_type 1 goes only to the etisalat list. Network 2 goes to the du list whatever its
     * connection type. Network 0 with connection_type 1 goes nowhere.
     */
    private void parseServerArray(String responseStr) {

        String duServerListValues = "";
        String duServerListValuesNew = "";
        String etisalatServerListValues = "";
        String etisalatServerListValuesNew = "";
        String etiproServerListValuesNew = "";
        String etiproServerListValues = "";

        Log.e("Loggin ip bundle", responseStr);
        try {

            JSONArray ipBundleArray = new JSONArray(responseStr);

            for (int i = 0; i < ipBundleArray.length(); i++) {

                JSONObject ipBundleObj = ipBundleArray.getJSONObject(i);

                if (ipBundleObj != null) {

                    // getString and getInt throw when a key is missing or has the wrong type,
                    // which jumps to the outer catch; one bad entry therefore means none of the
                    // lists are stored.
                    String ip = ipBundleObj.getString("ip");
                    int network = ipBundleObj.getInt("network");
                    int connectionType = ipBundleObj.getInt("connection_type");
                    String ipName = ipBundleObj.getString("ipName");
                    String countryCode = ipBundleObj.getString("countryCode");
                    String sslIp = ipBundleObj.getString("ssl_ip");
                    String platform = ipBundleObj.getString("platform");
                    int type = ipBundleObj.getInt("type");


                    if (platform.equalsIgnoreCase("all") || platform.equalsIgnoreCase("android")) {

                        if ((type == 2) || (type == 1)) {

                            // This list is built from ssl_ip, while the other two use ip.
                            if (((network == 1) || (network == 0)) && (connectionType == 2)) {
                                // The isEmpty check keeps a leading comma out of the plain list;
                                // the record list needs no such check because every record ends
                                // with its own ";".
                                if (etiproServerListValues.isEmpty()) {

                                    etiproServerListValues = sslIp;
                                    etiproServerListValuesNew = sslIp + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";

                                } else {

                                    etiproServerListValues = etiproServerListValues + "," + sslIp;
                                    etiproServerListValuesNew = etiproServerListValuesNew + sslIp + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";

                                }
                            }

                            if ((network == 1) && (connectionType == 1)) {


                                if (etisalatServerListValues.isEmpty()) {

                                    etisalatServerListValues = ip;
                                    etisalatServerListValuesNew = ip + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";

                                } else {

                                    etisalatServerListValues = etisalatServerListValues + "," + ip;
                                    etisalatServerListValuesNew = etisalatServerListValuesNew + ip + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";


                                }

                            }

                            // Only the network value is tested here, so du entries can have any
                            // connection_type.
                            if (network == 2) {

                                if (duServerListValues.isEmpty()) {

                                    duServerListValues = ip;
                                    duServerListValuesNew = ip + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";

                                } else {

                                    duServerListValues = duServerListValues + "," + ip;
                                    duServerListValuesNew = duServerListValuesNew + ip + "," + network + "," + ipName + "," + countryCode + "," + connectionType + ";";
                                }


                            }

                        }
                    }


                }

            }

            Log.e("Domino effect du old", duServerListValues);
            Log.e("Domino effect du ", duServerListValuesNew);

            Log.e("Domino effect eti old", etisalatServerListValues);
            Log.e("Domino effect eti", etisalatServerListValuesNew);

            Log.e("Domino efect etipro old",etiproServerListValues);
            Log.e("Domino effect etipro",etiproServerListValuesNew);


            // Each show flag is true exactly when its plain address list got at least one entry.
            UserDefaults app_uD = new UserDefaults(getApplicationContext());

            app_uD.setEtiproserverList(etiproServerListValues);
            app_uD.setEtisalatproServersNew(etiproServerListValuesNew);
            app_uD.setEtisalatServerList(etisalatServerListValues);
            app_uD.setEtisalatServersNew(etisalatServerListValuesNew);
            app_uD.setDuServerList(duServerListValues);
            app_uD.setDuServerListNew(duServerListValuesNew);
            app_uD.setShowEtisalatPro(!etiproServerListValues.isEmpty());
            app_uD.setShowEtisalat(!etisalatServerListValues.isEmpty());
            app_uD.setShowDu(!duServerListValues.isEmpty());
            app_uD.save();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Queues AutoLogout to run once, 12 hours from now. Because the work is unique under the name
     * "AutoLogout" with REPLACE, each new login restarts the countdown instead of adding a second
     * job. If the worker asks for a retry, it waits 10 seconds more on each attempt.
     */
    private void scheduleAutoLogout() {

        OneTimeWorkRequest autoLogout = new OneTimeWorkRequest.Builder(AutoLogout.class)
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(Constraints.NONE)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .addTag("AutoLogout")
                .build();

        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.REPLACE, autoLogout);
    }


    /**
     * ViewPump wraps the base context so its library can take part in layout inflation for this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Reads the trimmed fields again and settles the device ID: a missing or empty deviceId is
     * built by UniqueDeviceId("Raj VPN"). Either way the ID is saved as the udid before the
     * request goes out. Only the branch that reuses an existing ID disables the login button; the
     * Volley callbacks enable it again.
     */
    void attemptLogin() {

        statusText.setText("");


        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        final UserDefaults app_uD;

        if (deviceId == null || deviceId.length() == 0) {

            deviceId = UniqueDeviceId("Raj VPN");
            app_uD = new UserDefaults(getApplicationContext());
            app_uD.setUdid(deviceId);
            app_uD.save();

        } else {

            app_uD = new UserDefaults(getApplicationContext());
            app_uD.setUdid(deviceId);
            app_uD.save();

            loginButton.setEnabled(false);
        }


        String url = app_uD.getConfigURL();


        sendLoginRequest(url, username, password, deviceId);

    }


    /**
     * Sets Application.isOpenConnect before leaving. finish() takes the login screen off the back
     * stack, and overridePendingTransition applies the slide animations to this switch.
     */
    void navigateToDashboard() {

        Log.e(this.getClass().getName(), "moving to homeview");
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, DashBoardActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }


    /**
     * Shows the progress bar and posts the form built in getParams. Both the response and error
     * listeners hide the bar and enable the login button, so the screen recovers whatever the
     * outcome.
     */
    void sendLoginRequest(String url, final String username, final String password, final String udid) {

        ProgressBar progressBar = findViewById(R.id.progressbarLogin);

        progressBar.setVisibility(View.VISIBLE);

        final UserDefaults app_uD = new UserDefaults(getApplicationContext());

        simulateProgressUpdate();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);

            // A null or empty body is shown as a connection failure, the same message the error
            // listener uses.
            if (response != null && !response.equalsIgnoreCase("")) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // response_code is compared as the string "1"; any other value takes the
                    // message branch. A missing key throws and lands in the catch, which shows the
                    // exception text.
                    String responseCode = jsonObject.getString("response_code");

                    if (responseCode.equals("1")) {

                        String server = jsonObject.getString("server_ip");
                        String duServer = jsonObject.getString("server_ip_du");
                        String expireInDays = jsonObject.getString("expire_in_days");
                        // All five fields are read before anything is stored. If getJSONArray
                        // finds no array under ip_bundle, or another key is missing, the catch
                        // runs and no login state is saved.
                        JSONArray ipBundleArray = jsonObject.getJSONArray("ip_bundle");
                        String validityDate = jsonObject.getString("validity_date");


                        // With an empty bundle the login is not completed: nothing is stored and
                        // the user stays on this screen.
                        if (ipBundleArray != null && ipBundleArray.length() > 0) {

                            app_uD.setUserName(username);
                            app_uD.setPassword(password);


                            // The array is turned back into text and parsed again inside
                            // parseServerArray, which saves its lists separately.
                            parseServerArray(ipBundleArray.toString());

                            app_uD.setServer(server);
                            app_uD.setDuServer(duServer);
                            app_uD.setRemainingDays(expireInDays);
                            app_uD.setValidity(validityDate);
                            app_uD.setLoggedIn(true);
                            app_uD.setShouldAutoLogout(false);
                            app_uD.save();


                            // The push ID is only sent again when a OneSignal ID has already been
                            // stored.
                            if (!app_uD.getOneSignalID().isEmpty()) {
                                Application.getInstance().updatePushID();
                            }


                            // The job is queued before navigateToDashboard, which finishes this
                            // activity.
                            scheduleAutoLogout();
                            navigateToDashboard();

                        } else {
                            statusText.setText("No Server found.");
                        }


                    } else {

                        String responseMessage = jsonObject.getString("message");
                        statusText.setText(responseMessage);
                        // A message containing "cannot use" also clears the du and etisalat lists
                        // and marks the user as logged out.
                        if (!responseMessage.isEmpty() && responseMessage.contains("cannot use")) {
                            app_uD.setDuServerList("");
                            app_uD.setEtisalatServerList("");
                            app_uD.setLoggedIn(false);
                            app_uD.save();
                        }
                    }

                } catch (Exception e) {
                    statusText.setText("" + e.getLocalizedMessage());
                }
            } else {

                statusText.setText("Could not connect to server.");

            }
        }, error -> {
            error.printStackTrace();
            progressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            statusText.setText("Could not connect to server.");
        }) {

            // Volley form-encodes this map as the POST body. rId, rLevel, bundle2 and device_type
            // are fixed values, while the rest come from the device, the Application instance and
            // stored settings.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("pass", password);
                params.put("udid", udid);
                params.put("rId", "356");
                params.put("rLevel", "4");
                params.put("countryCode", Application.getInstance().getDeviceCountryCode(getApplicationContext()));
                params.put("vpnAppVersion", Application.getInstance().getVersion());
                params.put("brand", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("osName", "Android");
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("osPlatform", Build.CPU_ABI);
                params.put("isRooted", Application.getInstance().getRootedState());
                params.put("bundle2", "1");
                params.put("device_type", "1");
                params.put("app_id", Application.getInstance().customAppID);
                params.put("player_id", app_uD.getOneSignalID());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }
        };

        // The request goes on the application's shared queue; Volley delivers callbacks on the
        // main thread, which the UI updates in both listeners rely on.
        Application.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragment);

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);
        // Masked from the start, which matches passwordVisible starting as true.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        TextView tv = findViewById(R.id.versionText);

        // A placeholder that the package version replaces further down when the lookup succeeds.
        tv.setText("Version: " + "1.0.0");

        initView();

        statusText = findViewById(R.id.tv_status);

        UserDefaults app_uD = new UserDefaults(getApplicationContext());

        // Fills in the saved login and device ID only when a username was saved; without one,
        // deviceId stays null and attemptLogin builds a fresh ID.
        if (!app_uD.getUserName().isEmpty()) {

            usernameInput.setText(app_uD.getUserName());
            passwordInput.setText(app_uD.getPassword());
            deviceId = app_uD.getUdid();

        }

        // Blank fields and no connectivity each stop at a toast; only when both checks pass is
        // attemptLogin called.
        loginButton.setOnClickListener(v -> {


            final String username = usernameInput.getText().toString().trim();
            final String password = passwordInput.getText().toString().trim();


            if (username.isEmpty() || password.isEmpty()) {

                Toast.makeText(this, "No fields must be blank", Toast.LENGTH_SHORT).show();
            } else {

                if (Connectivity.isConnected(getApplicationContext())) {
                    attemptLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "Please check your internet", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // If the package lookup fails, the text stays at "Version: 1.0.0".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tv.setText("Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a runnable on the calling thread's looper that reposts itself until its counter
     * reaches 100. It first runs after 50 ms and then every 30 ms, so there are 100 runs ending
     * about 50 + 99 × 30 = 3020 ms later. At that point the counter resets to 0 and no further
     * post is made.
     */
    public void simulateProgressUpdate() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int counter = 0;

            @Override
            public void run() {
                counter++;


                if (counter < (100)) {
                    handler.postDelayed(this, 30);
                } else {
                    counter = 0;
                }
            }
        }, 50);
    }
}
