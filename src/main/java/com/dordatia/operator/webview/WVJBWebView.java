/*
 * Lets Java and the loaded page call each other by name through JSON messages. callHandler builds
 * a message and queueMessage holds it in startupMessageQueue until injectBridge runs; after that,
 * dispatchMessage sends it as a _handleMessageFromJava script on the main thread. Page messages
 * enter through BridgeInterface.notice and then handleMessageFromJs, which either completes a
 * stored Java callback by responseId or runs a registered handler. A null queue marks an injected
 * bridge, and WVJBWebViewClient calls onPageStarting and then injectBridge on each load.
 */
package com.dordatia.operator.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView with a two-way JavaScript bridge. Java calls a handler that the page registered with
 * {@code WebViewJavascriptBridge.registerHandler(name, fn)} through callHandler; the page calls
 * handlers registered here with {@code WebViewJavascriptBridge.callHandler(name, data, cb)}.
 * Calls made before the page has loaded wait in a queue until WVJBWebViewClient.onPageFinished
 * injects the bridge.
 */
public class WVJBWebView extends WebView {

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    /**
     * Must match the window.WVJBInterface name that send() in BRIDGE_JS calls.
     */
    static final String INTERFACE_NAME = "WVJBInterface";

    /** The page side of the bridge, injected once per page load. */
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){window." + INTERFACE_NAME + ".notice(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(n,d,cb){var m={handlerName:n,data:d};"
            + "if(cb){var id='js_cb_'+(uid++);callbacks[id]=cb;m.callbackId=id;}send(m);},"
            + "_handleMessageFromJava:function(m){"
            + "if(m.responseId){var c=callbacks[m.responseId];if(c){c(m.responseData);delete callbacks[m.responseId];}return;}"
            + "var h=handlers[m.handlerName];if(!h){return;}"
            + "var r=m.callbackId?function(d){send({responseId:m.callbackId,responseData:d});}:function(){};"
            + "h(m.data,r);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);"
            + "if(window.WVJBCallbacks){var l=window.WVJBCallbacks;delete window.WVJBCallbacks;"
            + "for(var i=0;i<l.length;i++){l[i](window.WebViewJavascriptBridge);}}"
            + "})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WVJBHandler> messageHandlers = new HashMap<>();
    /**
     * Keyed by java_cb_N ids and removed on the first response, so each callback runs at most
     * once.
     */
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    /**
     * Non-null while the page has no bridge; holds messages in call order until injectBridge.
     */
    private List<JSONObject> startupMessageQueue = new ArrayList<>();
    private long uniqueId = 0;
    /**
     * Also checked inside posted scripts, so work posted before destroy() never reaches a
     * destroyed WebView.
     */
    private boolean destroyed;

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

    /**
     * BRIDGE_JS only runs with JavaScript on. Replacing the client with one not derived from
     * WVJBWebViewClient leaves calls waiting in the queue.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
        setWebViewClient(new WVJBWebViewClient(this));
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        if (handlerName == null || handler == null) return;
        messageHandlers.put(handlerName, handler);
    }

    public void removeHandler(String handlerName) {
        messageHandlers.remove(handlerName);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * Calls the page's handler with data (a JSONObject, JSONArray, String, number or null); the
     * optional callback gets the page's answer.
     */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback responseCallback) {
        // Example: a first call callHandler("x", 5, cb) builds
        // {"handlerName":"x","data":5,"callbackId":"java_cb_1"}, since uniqueId is incremented
        // before use.
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            if (data != null) message.put("data", data);
            if (responseCallback != null) {
                String callbackId = "java_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            // A null name or a value JSONObject rejects, such as a NaN double, drops the call
            // without a word; the callback is stored only after the data was accepted.
            return;
        }
        queueMessage(message);
    }

    private void queueMessage(JSONObject message) {
        if (startupMessageQueue != null) {
            startupMessageQueue.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(final JSONObject message) {
        // JSON text is also a valid JavaScript object literal, so it is passed as the argument
        // unchanged.
        final String js = "WebViewJavascriptBridge._handleMessageFromJava(" + message.toString() + ");";
        runOnMain(() -> {
            if (!destroyed) evaluateJavascript(js, null);
        });
    }

    /**
     * Injects the page side of the bridge and sends the calls that waited for the page.
     */
    void injectBridge() {
        if (destroyed) return;
        // The script returns early if the page already has a bridge, so injecting twice does no
        // harm.
        evaluateJavascript(BRIDGE_JS, null);
        List<JSONObject> queue = startupMessageQueue;
        // Cleared before dispatching so later calls skip the queue; queued messages follow the
        // bridge script in their order.
        startupMessageQueue = null;
        if (queue != null) {
            for (JSONObject message : queue) {
                dispatchMessage(message);
            }
        }
    }

    /**
     * A new page load needs a fresh bridge, so calls wait again until it has finished.
     */
    void onPageStarting() {
        // A list is only created when none exists, so messages queued before the first load are
        // kept until it finishes.
        if (startupMessageQueue == null) {
            startupMessageQueue = new ArrayList<>();
        }
    }

    private void handleMessageFromJs(String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        // A responseId means the page is answering an earlier callHandler; otherwise the message
        // is a request for a handler.
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            // An unknown or already used id finds no callback and the answer is dropped.
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) callback.callback(message.opt("responseData"));
            return;
        }
        WVJBHandler handler = messageHandlers.get(message.optString("handlerName"));
        if (handler == null) return;
        final String callbackId = message.optString("callbackId", null);
        // Handlers may call the responder even when the page passed no callback; it then does
        // nothing.
        WVJBResponseCallback responder = data -> {
            if (callbackId == null) return;
            JSONObject response = new JSONObject();
            try {
                response.put("responseId", callbackId);
                // Null data leaves out responseData, so the page callback receives undefined.
                if (data != null) response.put("responseData", data);
            } catch (JSONException e) {
                return;
            }
            dispatchMessage(response);
        };
        handler.request(message.opt("data"), responder);
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs inline and keeps order with the caller; otherwise
        // it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void destroy() {
        // Set first so posted scripts are skipped; after the maps are cleared, pending callbacks
        // and handlers never run, even if a page message still arrives.
        destroyed = true;
        messageHandlers.clear();
        responseCallbacks.clear();
        removeJavascriptInterface(INTERFACE_NAME);
        super.destroy();
    }

    private class BridgeInterface {
        @JavascriptInterface
        public void notice(final String json) {
            // JavaScript calls arrive on a binder thread; handlers run on the main thread.
            runOnMain(() -> handleMessageFromJs(json));
        }
    }
}
