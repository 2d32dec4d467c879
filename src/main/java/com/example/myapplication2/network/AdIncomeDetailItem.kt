/*
 * Holds one income-detail row. Gson fills each field from its main key or one of the listed
 * alternates.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so a missing key keeps its default, but an explicit JSON null
 * still gives null.
 */
data class AdIncomeDetailItem(
    @SerializedName(value = "toUserHeader", alternate = ["header", "avatar"])
    val toUserHeader: String? = "",
    @SerializedName(value = "toUserNickName", alternate = ["nickName", "nick_name"])
    val toUserNickName: String? = "",
    @SerializedName(value = "toUid", alternate = ["uid", "to_uid"])
    val toUid: String? = "",
    @SerializedName(value = "awardAmount", alternate = ["award_amount", "amount"])
    val awardAmount: Long? = 0L
)
