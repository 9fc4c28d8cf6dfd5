package com.privelia.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privelia.android.utils.Constants;

/**
 * Shows the terms or privacy page at the "link" extra.
 */
public class LegalPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_page);
        WebView page = (WebView) findViewById(R.id.legal_page);
        // Links open in this view, not in a browser.
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(getIntent().getStringExtra(Constants.LINK));
    }
}
