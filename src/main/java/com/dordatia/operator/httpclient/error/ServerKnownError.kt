package com.dordatia.operator.httpclient.error

/**
 * The server refused the request with a message of its own.
 */
class ServerKnownError(message: String?, throwable: Throwable?) : HttpError(message, null, throwable)
