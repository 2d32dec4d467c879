package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 每日统计列表项
data class TeamIncomeItem(
    @SerializedName(value = "ymd", alternate = ["date", "day"])
    val ymd: String? = "", // 日期
    @SerializedName(value = "awardMoney", alternate = ["award_money", "amount"])
    val awardMoney: Long? = 0L // 当日收益
)
