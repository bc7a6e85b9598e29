/*
 * Process-wide application object that sets up fonts, native libraries, OneSignal push, a
 * Firestore-backed remote config and a 12-hour auto-logout job when the process starts. onCreate
 * runs the setup in order and finishes by attaching a snapshot listener that copies remote fields
 * into UserDefaults. updatePushID reads the user name, player id and push URL back from
 * UserDefaults and posts them through the shared Volley queue. Other code reaches the instance
 * through getInstance and the static connection flags, which live for the whole process.
 */
package com.renmevik.rajvpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.openconnect.core.FragCache;
import app.openconnect.core.ProfileManager;
import app.utils.AutoLogout;
import app.utils.NotificationReceivedHandler;
import app.utils.UserDefaults;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Application extends android.app.Application implements Configuration.Provider {

    /**
     * Set in the constructor, which the platform calls before any component starts, so getInstance
     * works from then on.
     */
    private static Application instance;
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    public FirebaseFirestore db;
    public DocumentReference ref;

    private RequestQueue requestQueue;

    /**
     * Static, so these flags are shared by all code in the process and reset to false only when
     * the process restarts.
     */
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;
    public static boolean isConnectAttempted = false;

    public String ssps = "Ts(Trjslas";
    public String suffix = "-44991221";

    /**
     * Sent as the app_id and device_type form fields by updatePushID.
     */
    public String customAppID = "3";
    public String deviceType = "1";

    public Application() {
        instance = this;
    }

    /**
     * WorkManager starts on demand with this configuration, as no startup provider runs first.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Application getInstance() {
        // Throws rather than returning null, so a call made before the platform has built the
        // application fails right away.
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    // Auto Logout

    private void scheduleAutoLogout(){

        // Unique work named AutoLogout with KEEP means a restart within the 12 hours keeps the
        // pending request and its original delay instead of starting a new one; a retried run
        // waits 10 s more per attempt (linear backoff).
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoLogout.class)
                .setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(Constraints.NONE)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .addTag("AutoLogout").build();

        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.KEEP, request);

    }

    /**
     * Registers a listener on the Firestore document set in onCreate, so ref must be assigned
     * first; every later change to that document is written again into UserDefaults.
     */
    private void setListeners() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ref.addSnapshotListener((snapshot, e) -> {
            // On an error (offline, no permission) there is no snapshot and the stored values stay.
            if (e != null) {
                e.printStackTrace();
                return;
            }
            Log.e("setListeners", snapshot.toString());
            if (snapshot.exists()) {
                String soUrl = snapshot.getString("so_url");
                String pushUrl = snapshot.getString("push_url");
                String data = snapshot.getString("data");
                String websn = snapshot.getString("websn");

                // Kept in its own try so a failure on the usefromhere field does not stop the
                // other fields from being stored.
                try {
                    defaults.setUsefromFirebase(snapshot.getBoolean("usefromhere"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // data and the two server lists are only replaced when the remote value is
                // non-empty, so a blank field keeps the stored value.
                if (data != null && !data.isEmpty()) {
                    defaults.setDataValue(data);
                }

                // Unlike data, the SNI and the five page URLs below are always written, even when
                // the field is missing and the value is null.
                defaults.setSni(websn);

                // The push URL is updated only together with a non-empty so_url, so a document
                // with a push_url but no so_url leaves both stored URLs as they were.
                if (soUrl != null && !soUrl.isEmpty()) {
                    defaults.setConfigURL(soUrl);
                    defaults.setPushUrl(pushUrl);
                }

                String valdu = snapshot.getString("valdu");

                if (valdu != null && !valdu.isEmpty()) {
                    defaults.setDuServerList(valdu);
                }

                String valeti = snapshot.getString("valeti");
                if (valeti != null && !valeti.isEmpty()) {
                    defaults.setEtisalatServerList(valeti);
                }

                String privacyUrl = snapshot.getString("privacyUrl");
                String aboutUrl = snapshot.getString("aboutUrl");
                String termUrl = snapshot.getString("termUrl");
                String faqUrl = snapshot.getString("faqUrl");
                String disclaimerUrl = snapshot.getString("disclaimerUrl");

                defaults.setPrivacyUrl(privacyUrl);
                defaults.setAboutUrl(aboutUrl);
                defaults.setTermUrl(termUrl);
                defaults.setFaqUrl(faqUrl);
                defaults.setDisclaimerUrl(disclaimerUrl);

                // The setters above only stage values; nothing is stored until this save.
                defaults.save();

            }

        });
    }

    /**
     * Replaces any retry policy the caller set, so every request sent through this method runs
     * with the same fixed policy.
     */
    public <T> void addToRequestQueue(Request<T> req){

        req.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns the ISO country of the mobile network the device is registered on, taken from
     * TelephonyManager rather than from the locale or SIM.
     */
    public String getDeviceCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    /**
     * Created lazily on first use and then reused, so all requests share one Volley queue bound to
     * the application context.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    /**
     * Returns "1" only when the build tags contain test-keys, e.g. "release-keys" gives "0"; a
     * null tag string also gives "0".
     */
    public String getRootedState() {
        String  buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys") ? "1" : "0";
    }

    /**
     * Falls back to "N/A" when the package lookup fails.
     */
    public String getVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "N/A";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any activity inflates views, because activities wrap their context with
        // ViewPumpContextWrapper to pick up this default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("myfonts/Montserrat-SemiBold.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");

        ProfileManager.init(getApplicationContext());
        FragCache.init();

        // The app id is set before initWithContext, and the foreground handler is set after it.
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // OneSignal Initialization
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.initWithContext(this);

        OneSignal.setNotificationWillShowInForegroundHandler(new NotificationReceivedHandler());

        String onesignalPlayerId = OneSignal.getDeviceState().getUserId();
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        // Compared case-insensitively; when the stored id differs it is saved, and the server is
        // told only if a user name is already stored, so a logged-out device sends nothing.
        if (!defaults.getOneSignalID().equalsIgnoreCase(onesignalPlayerId)) {
            defaults.setOneSignalID(onesignalPlayerId);
            defaults.save();

            if (!defaults.getUserName().isEmpty()){
                updatePushID();
            }

        }

        FirebaseApp.initializeApp(this);
        db = FirebaseFirestore.getInstance();
        // Points ref at one fixed document; setListeners depends on it being assigned here.
        ref = db.collection("meravpn").document("8dd9QGmxwQOxtIMkSuBV");
        Log.e("theDatabase", ref.get().toString());
        setListeners();

        scheduleAutoLogout();

    }

    /**
     * Builds a form-encoded POST to the push URL held in UserDefaults at call time, sending the
     * stored user name and OneSignal id plus the fixed device and app ids.
     */
    public void updatePushID() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, defaults.getPushUrl(),
                response -> Log.e("Update Push : ", response), Throwable::printStackTrace) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", defaults.getUserName());
                params.put("player_id", defaults.getOneSignalID());
                params.put("device_type", deviceType);
                params.put("app_id", customAppID);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        Application.getInstance().addToRequestQueue(stringRequest);
    }

}
