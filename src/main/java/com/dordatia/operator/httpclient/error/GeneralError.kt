package com.dordatia.operator.httpclient.error

/**
 * An error shown through a string resource (e.g. "server is busy").
 */
class GeneralError(resId: Int, throwable: Throwable?) : HttpError(null, resId, throwable)
