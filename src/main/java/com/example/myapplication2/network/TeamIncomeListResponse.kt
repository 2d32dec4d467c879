package com.example.myapplication2.network

// 代理二辅今日领奖列表（分页）
data class TeamIncomeListResponse(
    val code: Int,
    val msg: String? = "",
    val data: PageData<TeamIncomeItem>? = null
)
