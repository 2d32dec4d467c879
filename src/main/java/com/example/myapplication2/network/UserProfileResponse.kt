/*
 * Wraps a profile reply: a status code, a message, and the profile found under wxInfo, data or
 * userInfo.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class UserProfileResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "wxInfo", alternate = ["data", "userInfo"]) val wxInfo: UserProfileModel? = null
)
