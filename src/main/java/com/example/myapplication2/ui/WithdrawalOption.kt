package com.example.myapplication2.ui

// 提现选项实体
data class WithdrawalOption(
    val amount: String,
    val value: Double,
    val isLimited: Boolean = false,
    val desc: String = ""
)
