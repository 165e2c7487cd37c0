package com.dordatia.operator.httpclient.error

import android.content.Context

/**
 * A failed cloud call, ready to show: either the server's own message or a string resource.
 */
open class HttpError(
    val message: String? = null,
    val resId: Int? = null,
    val throwable: Throwable? = null
) {
    /** The text to show: the message, else the resource, else the throwable's message. */
    fun getMessage(context: Context): String? =
        message ?: resId?.let { context.getString(it) } ?: throwable?.message
}
