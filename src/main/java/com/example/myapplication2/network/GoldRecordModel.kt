package com.example.myapplication2.network

/**
 * One gold record (the earnings page's gold tab).
 */
data class GoldRecordModel(
    val id: String? = "",
    val title: String? = "",
    val num: String? = "",
    val createTime: String? = ""
)
