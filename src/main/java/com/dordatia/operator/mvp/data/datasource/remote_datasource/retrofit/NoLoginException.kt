package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

/**
 * The cloud answered code 1002: the token is missing or expired.
 */
class NoLoginException(message: String?) : Exception(message)
