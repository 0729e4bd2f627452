/*
 * Shows the news page at Constants.URL_NEWS in an embedded WebView, under a title bar set to the
 * latest-news string. Links tapped in the page load inside the same WebView behind a progress
 * dialog, which onPageFinished hides. Back steps through the WebView's history before leaving.
 */
package com.britedor.learningmaterial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class NewsActivity extends BaseActivity {

    private WebView mWebView;

    /**
     * Client that keeps link navigation in this WebView and pairs each link load with the progress
     * dialog.
     */
    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            showProgressDialog();
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is hidden on every finished page, including the first load, which did not
            // show it.
            hideProgressDialog();
            super.onPageFinished(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        initNavigationBar();

        mWebView = findViewById(R.id.news_webview);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl(Constants.URL_NEWS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back walks the WebView's history while there is any; at the first page, or with no
        // WebView, the activity finishes.
        if(mWebView != null){
            if(!mWebView.canGoBack()){
                finish();
            }
            else{
                mWebView.goBack();
            }
        }
        else{
            finish();
        }
    }

    private void initNavigationBar(){
        TextView vTitle = findViewById(R.id.navigation_title);
        vTitle.setText(getString(R.string.others_lastest_news));
    }
}
