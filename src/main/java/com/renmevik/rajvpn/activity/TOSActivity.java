/*
 * Shows the terms page from the app's assets and, once the user accepts, stores the acceptance and
 * moves on to login.
 */
package com.renmevik.rajvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.utils.UserDefaults;

import com.renmevik.rajvpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows the terms of service until the user accepts them; accepting is stored, so the splash
 * routes straight to login from then on.
 */
public class TOSActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so views inflated by this screen pass through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        ((WebView) findViewById(R.id.web_view)).loadUrl("file:///android_asset/term_of_services.html");

        findViewById(R.id.acceptButton).setOnClickListener(v -> {
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            // The flag is saved before login opens, so a later start reads it as set.
            defaults.setTos(true);
            defaults.save();
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing takes this screen off the back stack, so Back from login does not return
            // here.
            finish();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        });
    }
}
