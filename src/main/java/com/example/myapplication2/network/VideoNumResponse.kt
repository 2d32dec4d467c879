/*
 * Models a count response from the server. Gson fills total and finish from any of several key
 * spellings, and realTotal and realFinish fall back to the nested data object and then to 0.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class VideoNumResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "total", alternate = ["totalNum", "total_num"])
    val total: Int? = null,
    @SerializedName(value = "finish", alternate = ["finishNum", "finish_num", "finishTimes"])
    val finish: Int? = null,
    val data: GoldAwardNumData? = null
) {
    /**
     * 从多种字段路径中取 total，优先级：
     * 1. 顶层直接字段（依次尝试 total/totalNum/total_num）
     * 2. 顶层 data.total
     */
    val realTotal: Int get() =
        total
            ?: data?.total
            ?: 0

    /**
     * 从多种字段路径中取 finish，优先级：
     * 1. 顶层直接字段（依次尝试 finish/finishNum/finish_num/finishTimes）
     * 2. 顶层 data.finish
     */
    val realFinish: Int get() =
        finish
            ?: data?.finish
            ?: 0
}
