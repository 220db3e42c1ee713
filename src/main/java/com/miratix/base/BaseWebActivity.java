/*
 * Base for screens that show a web page: initWebViewSetting binds the layout's WebView and
 * ProgressBar, enables JavaScript, keeps link navigation inside the WebView and makes the progress
 * bar follow the page load; loadUrl then loads a page into it.
 */
package com.miratix.base;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public abstract class BaseWebActivity extends BaseActivity {

    protected WebView mWebView;

    protected ProgressBar mProgressBar;

    /**
     * Must run after the layout holding both views is set, and before loadUrl.
     */
    protected void initWebViewSetting(int webViewId, int progressBarId) {
        mWebView = findViewById(webViewId);
        mProgressBar = findViewById(progressBarId);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The default client loads every followed link in this WebView instead of an outside
        // browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // Hidden once the page has fully loaded, shown again when the next load starts.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    protected void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
}
