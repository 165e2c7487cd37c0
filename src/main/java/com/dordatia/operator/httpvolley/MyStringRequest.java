/*
 * Volley string request that decodes every response body as UTF-8 and adds an Accept-Language
 * header and, when asked, a Bearer Authorization header to each request. The constructors decide
 * the auth mode. A non-null Context turns on the token, which is read later from the activity. An
 * explicit token string turns it on with that token. The url-only form sends no Authorization
 * header. getHeaders runs when Volley sends the request, so a token read through the Context is
 * the one current at send time, not at construction.
 */
package com.dordatia.operator.httpvolley;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.ui.activity.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MyStringRequest extends StringRequest {

    /**
     * Holds the simple class name; nothing in this class reads it.
     */
    private final String TAG = MyStringRequest.class.getSimpleName();
    /**
     * True only after one of the Context constructors gets a non-null context, or after the
     * explicit-token constructor runs.
     */
    private boolean mNeedToken = false;
    private Context mCtx = null;
    private String mUserToken = null;

    /**
     * Uses StringRequest's default method, GET. A null ctx leaves mNeedToken false, so no
     * Authorization header is sent.
     */
    public MyStringRequest(Context ctx, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        if (ctx != null) {
            mCtx = ctx;
            mNeedToken = true;
        }
    }

    public MyStringRequest(Context ctx, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        if (ctx != null) {
            mCtx = ctx;
            mNeedToken = true;
        }
    }

    public MyStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }


    /**
     * Sets mNeedToken even when userToken is null or empty. In that case mCtx is also null, so
     * getHeaders adds no Authorization header.
     */
    public MyStringRequest(String userToken, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mUserToken = userToken;
        mNeedToken = true;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            //解析response
            String parsed = new String(response.data, "UTF-8");
            // Cache metadata comes from the response headers, so Volley's cache behaves as it
            // would for a plain StringRequest.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            // Any other decoding failure is also reported as a ParseError to the error listener,
            // so the request never throws.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A new map is built on each call, so a token that changed since construction is picked up
        // when the request is sent.
        Map<String, String> params = new HashMap();

        String curlanguage = CommonUtil.getLanguage();
        // Only "zh" gets "zh". Any other value, null included, falls back to "en"; for example
        // "fr" sends "en".
        if ("zh".equals(curlanguage)) {
            params.put("Accept-Language", "zh");
        } else {
            params.put("Accept-Language", "en");
        }

        if(mNeedToken) {
            // An explicit token wins over the context. The context is consulted only when no token
            // string was given or it was empty.
            if(!TextUtils.isEmpty(mUserToken)) {
                params.put("Authorization", "Bearer " + mUserToken);
            }
            else if (mCtx != null) {
                // The context must be a BaseActivity, or this cast throws ClassCastException while
                // the headers are built. An empty token adds no header.
                String token = ((BaseActivity)mCtx).getUserToken();
                if(!TextUtils.isEmpty(token)) {
                    params.put("Authorization", "Bearer " + token);
                }
            }
        }

        return params;
    }


}
