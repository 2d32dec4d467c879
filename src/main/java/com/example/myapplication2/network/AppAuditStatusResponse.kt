package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * 服务端返回顶层 JSON：code、msg、status_v2（Int）、release_version。
 */
data class AppAuditStatusResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName("status_v2")
    val statusV2: Int? = 0,
    @SerializedName("release_version")
    val releaseVersion: String? = "",
)
