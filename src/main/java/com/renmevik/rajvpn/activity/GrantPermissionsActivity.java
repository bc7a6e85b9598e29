package com.renmevik.rajvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.renmevik.rajvpn.service.OpenVpnService;

/**
 * Asks the system for the VPN permission, then starts OpenVpnService for the profile whose UUID
 * came with the intent. A refusal starts nothing.
 */
public class GrantPermissionsActivity extends Activity {

    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, REQUEST_VPN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            String key = getPackageName() + ".UUID";
            Intent start = new Intent(this, OpenVpnService.class);
            start.putExtra(key, getIntent().getStringExtra(key));
            startService(start);
        }
        finish();
    }
}
