package com.dordatia.operator.httpvolley;

import com.android.volley.Response;

/**
 * One listener for both outcomes of a Volley request.
 */
public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
