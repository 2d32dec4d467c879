/*
 * Attaches the stored token header to each request, then buffers the response body and parses its
 * JSON "code". Code 910002 or 910003 on a URL without "/happiness/" clears the stored token and
 * broadcasts ACTION_NEED_LOGIN, and the buffered text is then served as a fresh body.
 */
package com.example.myapplication2.network

import android.content.Intent
import com.example.myapplication2.MyApplication
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 全局鉴权拦截器：
 * 1. 每次请求自动带上 token 头
 * 2. 响应 code 为 910002 或 910003 时，全局清除登录态并发送广播
 * 3. /happiness/ 接口是公开接口，不自动清除登录态
 */
class AuthInterceptor : Interceptor {
    companion object {
        const val ACTION_NEED_LOGIN = "com.example.myapplication2.NEED_LOGIN"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = StorageManager.token
        val request = chain.request()
        println("====> [AuthInterceptor] url=${request.url}, token=${if (token.isNotEmpty()) "***" else "【空！】"}")

        // 自动带上 token
        val newRequest = request.newBuilder().apply {
            // An empty token sends the request with no token header at all.
            if (token.isNotEmpty()) {
                addHeader("token", token)
            }
        }.build()

        val response = chain.proceed(newRequest)

        // 读取响应 body，检查业务 code
        val body = response.body
        if (body != null) {
            val contentType = body.contentType()
            // string() consumes the stream, so the response is rebuilt below, and the whole body
            // is held in memory.
            val bodyStr = body.string()
            try {
                val resultJson = Gson().fromJson(bodyStr, JsonObject::class.java)
                // A missing code defaults to 0, while a non-JSON body or non-numeric code throws
                // and is swallowed, skipping the token check.
                val code = resultJson?.get("code")?.asInt ?: 0
                println("====> [AuthInterceptor] 响应 url=${request.url}, code=$code")

                val isPublicApi = request.url.toString().contains("/happiness/")
                // Token 失效（910002/910003）时清除登录态并广播
                if ((code == 910002 || code == 910003) && !isPublicApi) {
                    println("====> [AuthInterceptor] ⚠️ Token 失效，清除登录态！code=$code")
                    StorageManager.clearToken()
                    MyApplication.appContext.sendBroadcast(Intent(ACTION_NEED_LOGIN))
                }
            } catch (e: Exception) { }

            // 重新构造响应（因为 body 只能读一次）
            val newBody = bodyStr.toResponseBody(contentType)
            return response.newBuilder().body(newBody).build()
        }
        // Reached only when the response has no body.
        return response
    }
}
