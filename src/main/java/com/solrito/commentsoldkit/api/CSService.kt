package com.solrito.commentsoldkit.api

import com.solrito.commentsoldkit.entities.CSDataLakeResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import java.util.TreeMap

interface CSService {

    @POST
    fun sendDataLakeEvent(@Url url: String, @Body body: TreeMap<String, Any>): Call<CSDataLakeResponse>

    @POST
    fun sendRedShiftEvent(@Url url: String, @Body body: TreeMap<String, Any>): Call<CSDataLakeResponse>
}
