/*
 * Shows the menu screen: About Us, Check For Update, Privacy Policy, Rate Us and Logout. Each row
 * is a copy of one shared item layout whose label and icon are filled in at creation. A
 * VPNConnector is created on each resume and unbound on each pause, so stopVpn can reach the
 * running service while the screen is visible. Logout stops the VPN, clears the stored login and
 * server state and returns to LoginActivity.
 */
package com.renmevik.rajvpn.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.model.OurUtility;
import com.renmevik.rajvpn.service.OpenVpnService;

public class MenuActivity extends AppCompatActivity {

    /**
     * Null until the first onResume, which stopVpn allows for; it is replaced on every resume
     * after the previous one was unbound in onPause.
     */
    private VPNConnector mConn;


    private void checkForUpdate() {


        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Puts the stored username and password on the clipboard as two labelled lines, then confirms
     * with a toast.
     */
    private void copyCredential() {

        UserDefaults myDefaults = new UserDefaults(getApplicationContext());

        String credential =   "Username : " + myDefaults.getUserName() + "\nPassword : " + myDefaults.getPassword();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Login Credential", credential);

        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getApplicationContext(), "Credential Copied !!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Privacy Policy leaves this screen open so Back returns to it, while About Us and Rate Us
     * finish it.
     */
    private void initOnClickListener() {

        findViewById(R.id.backbutton).setOnClickListener(v -> finish());

        findViewById(R.id.aboutUsLayout).setOnClickListener(v -> showAboutUs());

        findViewById(R.id.checkForUpdateLayout).setOnClickListener(v -> checkForUpdate());

        findViewById(R.id.privacyPolicyLayout).setOnClickListener(v -> showPrivacyPolicy());

        findViewById(R.id.rateUsLayout).setOnClickListener(v -> {
            checkForUpdate();
            finish();
        });

        findViewById(R.id.logoutLayout).setOnClickListener(v -> showLogoutDialog());
    }

    /**
     * Builds a mail with the stored username, password and validity date and limits it to the
     * Gmail package through setPackage. Any exception from this is caught and only printed.
     */
    private void sendCredentialViaMail() {

        try {

            UserDefaults myDefaults = new UserDefaults(getApplicationContext());

            String credential = "Username : " + myDefaults.getUserName() + "\nPassword : " + myDefaults.getPassword() + "\nExpiry Date : " + myDefaults.getValidity();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Login Credential");
            intent.putExtra(Intent.EXTRA_TEXT, credential);
            intent.setType("text/html");
            intent.setPackage("com.google.android.gm");
            startActivity(Intent.createChooser(intent, "Send mail"));

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Every row uses the same menuItemname and countryLogo ids, so each lookup first finds the row
     * and then searches inside it; a direct lookup would only reach the first row.
     */
    private void setTextToTextView() {

        ((TextView) findViewById(R.id.aboutUsLayout).findViewById(R.id.menuItemname)).setText("About Us");
        ((ImageView) findViewById(R.id.aboutUsLayout).findViewById(R.id.countryLogo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));

        ((TextView) findViewById(R.id.checkForUpdateLayout).findViewById(R.id.menuItemname)).setText("Check For Update");
        ((ImageView) findViewById(R.id.checkForUpdateLayout).findViewById(R.id.countryLogo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_update_24));

        ((TextView) findViewById(R.id.privacyPolicyLayout).findViewById(R.id.menuItemname)).setText("Privacy Policy");
        ((ImageView) findViewById(R.id.privacyPolicyLayout).findViewById(R.id.countryLogo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_policy_24));

        ((TextView) findViewById(R.id.rateUsLayout).findViewById(R.id.menuItemname)).setText("Rate Us");
        ((ImageView) findViewById(R.id.rateUsLayout).findViewById(R.id.countryLogo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_star_rate_24));

        ((TextView) findViewById(R.id.logoutLayout).findViewById(R.id.menuItemname)).setText("Logout");
        ((ImageView) findViewById(R.id.logoutLayout).findViewById(R.id.countryLogo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_exit_to_app_24));

    }

    /**
     * HtmlActivity reads the "value" extra to choose its content: 1004 here, with 1001 to 1003
     * used by the other page helpers below.
     */
    private void showAboutUs() {

        Intent menuIntent = new Intent(this, HtmlActivity.class);
        menuIntent.putExtra("value", 1004);
        startActivity(menuIntent);
        finish();

    }


    private void showDisclaimer() {

        Intent menuIntent = new Intent(this, HtmlActivity.class);
        menuIntent.putExtra("value", 1002);
        startActivity(menuIntent);
        finish();

    }

    private void showPrivacyPolicy() {

        Intent menuIntent = new Intent(this, HtmlActivity.class);
        menuIntent.putExtra("value", 1001);
        startActivity(menuIntent);
    }

    private void showTerms() {
        Intent menuIntent = new Intent(this, HtmlActivity.class);
        menuIntent.putExtra("value", 1003);
        startActivity(menuIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        setTextToTextView();
        initOnClickListener();


    }

    /**
     * The connector's onUpdate does nothing; it is kept only so stopVpn can reach mConn.service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {

            }
        };


    }

    /**
     * Releases the connector made in onResume, which makes a new one.
     */
    @Override
    protected void onPause() {
        // Unbinding here pairs with the connector created in onResume, which is why a new one is
        // made on each resume.
        mConn.unbind();
        super.onPause();
    }

    /**
     * Clears the login flag, validity, the du and etisalat lists, remaining days and the selected
     * server, then opens LoginActivity and closes this screen.
     */
    void logout() {


        UserDefaults app_uD = new UserDefaults(getApplicationContext());

        app_uD.setLoggedIn(false);
        app_uD.setValidity("");
        app_uD.setEtisalatServerList("");
        app_uD.setDuServerList("");
        app_uD.setRemainingDays("");
        app_uD.setShouldAutoLogout(false);
        app_uD.setCurrentlySelectedServer("");
        app_uD.save();

        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    void showLogoutDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Confirm!!");

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure want to log out!!")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The VPN is stopped before the stored state is cleared. The clearing
                        // after logout() also resets the etipro list and the record-style lists,
                        // which logout() leaves alone.
                        dialog.dismiss();
                        stopVpn();
                        logout();

                        UserDefaults app_uD = new UserDefaults(getApplicationContext());

                        app_uD.setLoggedIn(false);
                        app_uD.setValidity("");
                        app_uD.setEtisalatServerList("");
                        app_uD.setEtiproserverList("");
                        app_uD.setCurrentlySelectedServer("");
                        app_uD.setDuServerList("");
                        app_uD.setRemainingDays("");
                        app_uD.setDuServerListNew("");
                        app_uD.setEtisalatproServersNew("");
                        app_uD.setEtisalatServerList("");
                        app_uD.setCurrentlySelectedServer("");
                        app_uD.setShouldAutoLogout(false);
                        app_uD.save();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                });

        // Back and outside touches cannot dismiss the dialog, so the user has to choose Logout or
        // Cancel.
        alertDialogBuilder.setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        // getButton is called after show() because the dialog's buttons do not exist before then.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));

    }

    /**
     * Stops the bound service when there is one, then always calls OurUtility.stop().
     */
    void stopVpn() {

        if (mConn != null) {

            if (mConn.service != null) {

                mConn.service.stopVPN();
            }

        }

        OurUtility.stop();


    }
}
