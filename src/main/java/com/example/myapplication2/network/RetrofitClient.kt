/*
 * Builds one shared OkHttp client with fixed timeouts and an AuthInterceptor on every request. A
 * Gson-backed Retrofit ApiService sits on top of that client and is reached through api.
 */
package com.example.myapplication2.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The app's one Retrofit client. The backend's address is the system property "api.base.url"
 * (default: the backend stand-in on this machine's loopback).
 */
object RetrofitClient {
    /**
     * Read once, when this object is first initialised. Setting the property later does not change
     * it.
     */
    val BASE_URL: String = System.getProperty("api.base.url", "http://127.0.0.1:18080/")

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor())
        .build()

    /**
     * Created lazily on first use of api, and the same instance is returned on every later call.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
