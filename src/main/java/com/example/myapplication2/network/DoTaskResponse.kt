/*
 * Gson-mapped reply to a task action with name and amount.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * When several alias keys appear together, Gson keeps the value read last.
 */
data class DoTaskResponse(
    val code: Int,
    val msg: String? = "",

    // 兼容 taskName、task_name、name 几种字段名
    @SerializedName(value = "taskName", alternate = ["task_name", "name"])
    val taskName: String? = "",

    // 兼容 num、coinNum、coin_num、gold 几种字段名
    @SerializedName(value = "num", alternate = ["coinNum", "coin_num", "gold"])
    val num: Int? = 0
)
