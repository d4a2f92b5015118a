package com.solrito.commentsoldkit.api

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CSServiceManager @Inject constructor() {

    /**
     * Enqueues [call]; a successful body goes to onSuccess, an HTTP or IO failure to onError, on the
     * main thread. [flag] is not read.
     */
    fun <T> makeRequest(flag: Boolean, call: Call<T>, callback: CSCallback<in T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A successful empty body reaches onSuccess as null. Any non-2xx status, even one
                // with a body, goes to onError as an HttpException.
                if (response.isSuccessful) callback.onSuccess(response.body()) else callback.onError(HttpException(response))
            }

            // Network errors and body-parsing errors both arrive here.
            override fun onFailure(call: Call<T>, t: Throwable) = callback.onError(t)
        })
    }
}
