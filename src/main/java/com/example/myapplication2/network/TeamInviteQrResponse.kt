package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 代理二辅邀请二维码（兼容img_url/qrUrl/url）
data class TeamInviteQrResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "imgUrl", alternate = ["img_url", "qrUrl", "url"])
    val imgUrl: String? = "" // 二维码图片地址
)
