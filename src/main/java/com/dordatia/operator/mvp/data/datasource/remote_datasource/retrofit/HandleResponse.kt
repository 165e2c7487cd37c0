package com.dordatia.operator.mvp.data.datasource.remote_datasource.retrofit

import com.dordatia.operator.httpclient.result.HttpResult
import retrofit2.HttpException
import retrofit2.Response

class HandleResponse : IHandleResponse {
    override fun <T> handle(response: Response<HttpResult<T>>): T? {
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        val result = response.body() ?: return null
        return when (result.code) {
            HttpResult.CODE_OK -> result.data
            HttpResult.CODE_NOT_LOGGED_IN -> throw NoLoginException(result.message)
            // Like ext.call: no code but status "success" still counts as success.
            null -> if (result.status == "success") result.data else throw ServerKnownErrorException(result.message)
            else -> throw ServerKnownErrorException(result.message)
        }
    }
}
