package com.dordatia.operator.httpclient.error

/**
 * The cloud answered code 1002: the user has to log in again.
 */
class NotLoginError(message: String?, throwable: Throwable?) : HttpError(message, null, throwable)
