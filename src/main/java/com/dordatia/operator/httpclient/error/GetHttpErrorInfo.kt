package com.dordatia.operator.httpclient.error

/**
 * Turns what a cloud call threw into an HttpError.
 */
interface GetHttpErrorInfo {
    fun getHttpErrorInfo(throwable: Throwable): HttpError?

    /** The same, called on the throwable. */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("getHttpErrorInfoOf")
    fun Throwable.getHttpErrorInfo(): HttpError? = getHttpErrorInfo(this)
}
