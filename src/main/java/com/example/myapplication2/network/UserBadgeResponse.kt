/*
 * Badge list response whose entries may arrive under a list, data or badges key.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class UserBadgeResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "list", alternate = ["data", "badges"])
    val list: List<UserBadgeModel>? = emptyList()
)
