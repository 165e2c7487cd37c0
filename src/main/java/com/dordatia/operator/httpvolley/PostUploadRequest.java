/*
 * Builds a multipart/form-data POST body from a list of FormImage parts, all split by one random
 * boundary that getBodyContentType also reports, and delivers the reply bytes as a UTF-8 String.
 * The one ResponseListener serves as Volley's success and error listener alike. Caching is off,
 * and the retry policy allows a single 30-second attempt with no retries.
 */
package com.dordatia.operator.httpvolley;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.ui.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POSTs a multipart/form-data body built from FormImage parts and hands the reply text to the
 * listener. Like MyStringRequest it sends Accept-Language and, when the context is a
 * BaseActivity with a user token, a bearer Authorization header.
 */
public class PostUploadRequest extends Request<String> {
    private static final String LINE_END = "\r\n";

    private final ResponseListener<String> mListener;
    private final List<FormImage> mParts;
    /**
     * Four dashes plus the 32 hex digits of a UUID; it is fixed per request, so the header and
     * every delimiter written by getBody agree.
     */
    private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final Context mContext;

    public PostUploadRequest(Context context, String url, List<FormImage> parts, ResponseListener<String> listener) {
        // The listener also goes to Volley as the error listener, since ResponseListener extends
        // both interfaces.
        super(Method.POST, url, listener);
        mContext = context;
        mParts = parts;
        mListener = listener;
        setShouldCache(false);
        // Pictures may take a while on slow links.
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /**
     * Each part is written as: --boundary CRLF, a Content-Disposition line (with filename only
     * when one is set), an optional Content-Type line, a blank line, the value bytes, then CRLF. A
     * description "hi" with no file name or mime gives --B, then name="description", a blank line,
     * hi. A null part list yields only the closing delimiter.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (mParts != null) {
                for (FormImage part : mParts) {
                    StringBuilder head = new StringBuilder();
                    head.append("--").append(mBoundary).append(LINE_END);
                    head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
                    if (!TextUtils.isEmpty(part.getFileName())) {
                        head.append("; filename=\"").append(part.getFileName()).append('"');
                    }
                    head.append(LINE_END);
                    if (!TextUtils.isEmpty(part.getMime())) {
                        head.append("Content-Type: ").append(part.getMime()).append(LINE_END);
                    }
                    head.append(LINE_END);
                    bos.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    bos.write(part.getValue());
                    bos.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter ends in two extra dashes; without it the server cannot tell
            // that the last part has ended.
            bos.write(("--" + mBoundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a write failure is wrapped in one.
            throw new AuthFailureError("multipart body", e);
        }
        return bos.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // Only an exact "zh" sends zh; every other value, null included, sends en.
        headers.put("Accept-Language", "zh".equals(CommonUtil.getLanguage()) ? "zh" : "en");
        // An empty or null token leaves out Authorization, as does any context that is not a
        // BaseActivity.
        if (mContext instanceof BaseActivity) {
            String token = ((BaseActivity) mContext).getUserToken();
            if (!TextUtils.isEmpty(token)) {
                headers.put("Authorization", "Bearer " + token);
            }
        }
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The reply is decoded as UTF-8 whatever charset its headers name.
            String parsed = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
