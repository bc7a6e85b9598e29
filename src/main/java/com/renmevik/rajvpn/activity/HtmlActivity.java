/*
 * Screen that shows one bundled HTML page in a WebView, picked by the integer "value" extra in the
 * launching intent, under a toolbar with an up button.
 */
package com.renmevik.rajvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renmevik.rajvpn.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HtmlActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the default font set through ViewPump in Application also applies
        // here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app);
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null){
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WebView webView = findViewById(R.id.web_view);
        // When the extra is absent it defaults to 1001, so the privacy policy page opens; a value
        // outside 1001–1005 loads nothing and the WebView stays blank.
        int value = getIntent().getIntExtra("value", 1001);

        // showing a different page for each value

        // 1001 for PP
        // 1002 for Disclaimer
        // 1003 for Term_of_services
        // 1004 About
        // 1005 FAQ

        if (value == 1001) {
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        } else if (value == 1002) {
            webView.loadUrl("file:///android_asset/disclaimer.html");
        } else if (value == 1003) {
            webView.loadUrl("file:///android_asset/term_of_services.html");
        } else if (value == 1004) {
            webView.loadUrl("file:///android_asset/about.html");
        } else if (value == 1005) {
            webView.loadUrl("file:///android_asset/faq.html");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button starts DashBoardActivity and finishes this screen, instead of just
                // returning to whichever screen opened it.
                Intent intent = new Intent(HtmlActivity.this, DashBoardActivity.class);
                startActivity(intent);
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }
}
