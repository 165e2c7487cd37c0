package com.dordatia.g3.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Installs the bridge of its WVJBWebView when a page has loaded; subclasses call super first and
 * can then call handlers at once.
 */
public class WVJBWebViewClient extends WebViewClient {

    private final WVJBWebView webView;

    public WVJBWebViewClient(WVJBWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (webView != null) {
            webView.onBridgePageFinished();
        }
    }
}
