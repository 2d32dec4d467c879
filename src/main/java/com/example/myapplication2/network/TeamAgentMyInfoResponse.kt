package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/** 代理我的信息 */
data class TeamAgentMyInfoResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "today_ad_sum", alternate = ["todayAdSum"])
    val todayAdSum: Long? = 0L // 今日总收益
)
