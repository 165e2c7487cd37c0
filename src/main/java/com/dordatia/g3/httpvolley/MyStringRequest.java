/*
 * A Volley string request that decodes every response body as UTF-8 and sends an Accept-Language
 * header, plus a Bearer Authorization header when a token is wanted. The constructor chosen
 * decides where the token comes from: a fixed token string, a non-null Context asked for its
 * token, or no token at all for the url-only form. getHeaders resolves the token each time it
 * builds the headers, and tries the fixed string before the context.
 */
package com.dordatia.g3.httpvolley;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.dordatia.g3.common.CommonUtil;
import com.dordatia.operator.ui.activity.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MyStringRequest extends StringRequest {

    private final String TAG = "MyStringRequest";

    /**
     * Set true by the Context constructors only when the context is non-null, and always by the
     * token constructor, even when that token is null.
     */
    private boolean mNeedToken = false;
    private String mUserToken = null;
    private Context mCtx = null;

    public MyStringRequest(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        if(context != null) {
            mCtx = context;
            mNeedToken = true;
        }
    }


    public MyStringRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        if(context != null) {
            mCtx = context;
            mNeedToken = true;
        }
    }

    public MyStringRequest(String userToken, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mUserToken = userToken;
        mNeedToken = true;
    }

    public MyStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded as UTF-8 whatever charset the response headers name.
            String utf8String = new String(response.data, "UTF-8");
            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            // Any other failure also becomes a ParseError, so the error listener gets it instead
            // of the exception escaping.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on every call, so a token change shows up on the next call.
        Map<String, String> headers = new HashMap<String, String>();

        //Add explicit Accept-Language
        if("zh".equals(CommonUtil.getLanguage())){
            headers.put("Accept-Language", "zh");
        }else{
            headers.put("Accept-Language", "en");
        }

        //Add explicit Authorization Header if the request needed
        if(mNeedToken) {
            // A non-empty fixed token wins; a null or empty one falls through to the context.
            if(!TextUtils.isEmpty(mUserToken)){
                headers.put("Authorization", "Bearer " + mUserToken);
            } else if (mCtx != null) {
                // The context must be a BaseActivity or this cast throws ClassCastException; if it
                // has no token, the request goes out without Authorization.
                String userToken = ((BaseActivity)mCtx).getUserToken();
                if(!TextUtils.isEmpty(userToken)){
                    headers.put("Authorization", "Bearer " + userToken);
                }
            }
        }

        return headers;
    }
}
