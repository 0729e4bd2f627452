/*
 * Loads the address from the launching intent's "url" extra into the layout's WebView, with no
 * further state or handling.
 */
package com.britedor.learningmaterial;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");

        ((WebView) findViewById(R.id.webview)).loadUrl(url);
    }
}
