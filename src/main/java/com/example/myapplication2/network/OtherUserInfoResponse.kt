/*
 * Wraps an OtherUserInfoData with a status code; Gson accepts wxInfo, data or userInfo for it.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class OtherUserInfoResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "wxInfo", alternate = ["data", "userInfo"])
    val wxInfo: OtherUserInfoData? = null
)
