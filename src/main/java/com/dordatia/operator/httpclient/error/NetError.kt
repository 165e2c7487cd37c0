package com.dordatia.operator.httpclient.error

import com.dordatia.operator.R

/**
 * The cloud could not be reached (no network, time-out, refused connection).
 */
class NetError(throwable: Throwable?) : HttpError(null, R.string.network_error, throwable)
