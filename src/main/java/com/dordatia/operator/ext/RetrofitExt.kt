/*
 * Runs a Retrofit call synchronously and unwraps its HttpResult envelope, either returning the
 * data or throwing.
 */
package com.dordatia.operator.ext

import com.dordatia.operator.httpclient.result.HttpResult
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.NoLoginException
import com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit.ServerKnownErrorException

import retrofit2.Call
import retrofit2.HttpException

fun <T> Call<HttpResult<T>>.call(): T? {
    val response = execute()
    if (!response.isSuccessful) {
        throw HttpException(response)
    } else {
        response.body()?.run {
            // Code 1002 throws NoLoginException. Code 200, or a null code with status "success",
            // returns data. Any other case throws ServerKnownErrorException with the server
            // message.
            when (code) {
                1002 -> {
                    throw NoLoginException(message)
                }
                200 -> {
                    return data
                }
                null -> {
                    if (status == "success") {
                        return data
                    }
                }
            }
            throw ServerKnownErrorException(message)
        }
    }
    // This is reached only when a successful response has no body.
    return null
}
