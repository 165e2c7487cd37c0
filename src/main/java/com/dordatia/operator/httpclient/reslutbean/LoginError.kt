package com.dordatia.operator.httpclient.reslutbean

/**
 * A login or sign-up refused by the cloud, with the server's message.
 */
class LoginError(message: String?) : Throwable(message)
