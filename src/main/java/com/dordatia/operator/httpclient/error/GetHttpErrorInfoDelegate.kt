/*
 * Classifies a throwable from a cloud call into the HttpError a screen shows, testing the when
 * branches top to bottom so the first matching type wins. Every branch builds an error, so the
 * result is never null although the interface allows it.
 */
package com.dordatia.operator.httpclient.error

import com.dordatia.operator.R
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException
import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException

/**
 * Holds no state, so one instance can serve any number of callers. An HTTP 401 status is treated
 * the same as a NoLoginException.
 */
class GetHttpErrorInfoDelegate : GetHttpErrorInfo {
    /**
     * I/O failures (no network, time-out, refused) become NetError; code 1002 NotLoginError; a
     * server message ServerKnownError; HTTP status and parse failures "server is busy".
     */
    override fun getHttpErrorInfo(throwable: Throwable): HttpError? = when (throwable) {
        is NoLoginException -> NotLoginError(throwable.message, throwable)
        is ServerKnownErrorException -> ServerKnownError(throwable.message, throwable)
        is HttpException -> if (throwable.code() == 401) NotLoginError(throwable.message(), throwable)
                            else GeneralError(R.string.server_is_busy, throwable)
        is IOException -> NetError(throwable)
        is JsonParseException -> GeneralError(R.string.server_is_busy, throwable)
        else -> GeneralError(R.string.server_is_busy, throwable)
    }
}
