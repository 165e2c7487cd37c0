package com.dordatia.g3.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView with a one-way JavaScript bridge in the WebViewJavascriptBridge style: pages register
 * handlers (bridge.registerHandler(name, fn), reached through setupWebViewJavascriptBridge or
 * window.WVJBCallbacks) and callHandler runs them with the data. Calls made before the page has
 * loaded are queued until WVJBWebViewClient.onPageFinished installs the bridge.
 */
public class WVJBWebView extends WebView {

    /** Installs window.WebViewJavascriptBridge once and runs the waiting page callbacks. */
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={};"
            + "var bridge={"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(){},"
            + "_handleMessageFromJava:function(m){var h=handlers[m.handlerName];"
            + "if(h){h(m.data,function(){});}}};"
            + "window.WebViewJavascriptBridge=bridge;"
            + "var cbs=window.WVJBCallbacks||[];delete window.WVJBCallbacks;"
            + "for(var i=0;i<cbs.length;i++){cbs[i](bridge);}"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=bridge;document.dispatchEvent(e);"
            + "})();";

    private final List<String> pending = new ArrayList<>();
    private boolean bridgeReady = false;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Runs the page's handler with the data (JSONObject, JSONArray, String, number, Map or
     * Collection).
     */
    public void callHandler(String handlerName, Object data) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
        } catch (JSONException e) {
            return;
        }
        String js = "WebViewJavascriptBridge._handleMessageFromJava(" + message + ");";
        if (bridgeReady) {
            runJs(js);
        } else {
            pending.add(js);
        }
    }

    /** Called by WVJBWebViewClient when a page has loaded. */
    void onBridgePageFinished() {
        runJs(BRIDGE_JS);
        bridgeReady = true;
        for (String js : pending) {
            runJs(js);
        }
        pending.clear();
    }

    @Override
    public void loadUrl(String url) {
        // A new page needs the bridge again.
        bridgeReady = false;
        super.loadUrl(url);
    }

    private void runJs(String js) {
        evaluateJavascript(js, null);
    }
}
