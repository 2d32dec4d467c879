package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// Mall balances
data class UserMallBalanceData(
    // Keep alternate field names so deserialization picks up correctly
    @SerializedName(value = "mallUsableSum", alternate = ["mall_usable_sum", "usableSum"])
    val mallUsableSum: Long? = 0,
    @SerializedName(value = "adSum", alternate = ["ad_sum"])
    val adSum: Long? = 0
)
