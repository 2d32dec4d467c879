/*
 * Holds the login reply parsed by Gson; only reset_key needs a key mapping.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val code: Int,
    val msg: String? = "",
    val token: String? = "",
    val userInfo: UserInfoModel? = null,
    @SerializedName("reset_key") val resetKey: String? = null
)
