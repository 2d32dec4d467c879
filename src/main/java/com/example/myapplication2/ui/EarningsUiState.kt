package com.example.myapplication2.ui

/**
 * Defaults are the state shown before any data arrives. Screens change single fields with copy().
 */
data class EarningsUiState(
    val goldBalance: Int = 0,
    val cashBalance: Double = 0.0,
    val exchangeRate: Double = 10000.0, // 金币兑换现金比例
    val withdrawalOptions: List<WithdrawalOption> = emptyList(), // 提现选项
    val selectedQuota: Double = 20.0,
    val toastMessage: String = "",
    val showRedeemPopup: Boolean = false,
    val showWithdrawPopup: Boolean = false,
    val realName: String = "",
    val isRequesting: Boolean = false
)
