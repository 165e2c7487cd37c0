package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

/**
 * The cloud answered a code other than 200 and 1002; the message is the server's.
 */
class ServerKnownErrorException(message: String?) : Exception(message)
