/*
 * Screen that shows one of two web pages in a WebView under a back-arrow toolbar. The URL_TYPE
 * extra chooses the page, and the same test picks both the title and the page address from string
 * resources.
 */
package com.elvotro.nfc.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvotro.nfc.R;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 0 is the privacy policy, 1 the user agreement
        int type = getIntent().getIntExtra("URL_TYPE", 0);
        // Any value other than 1, a missing extra included, falls to the privacy policy.
        getSupportActionBar().setTitle(type == 1 ? R.string.user_agreement : R.string.privacy_policy);
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(type == 1 ? R.string.user_agreement_url : R.string.privacy_url));
    }
}
