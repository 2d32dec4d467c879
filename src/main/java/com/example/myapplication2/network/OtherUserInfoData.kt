/*
 * Holds an isAttention flag that Gson reads under three backend names, 0 when absent.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class OtherUserInfoData(
    // 关注状态 (后端字段名: isAttention)
    @SerializedName(value = "isAttention", alternate = ["is_attention", "isFollow"])
    val isAttention: Int = 0
)
