/*
 * Holds immutable state for the earnings screens. View models publish changed copies rather than
 * changing fields in place.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.CashRecordModel
import com.example.myapplication2.network.GoldRecordModel

/**
 * State for the balance and withdrawal screen. The two show flags open the redeem and withdraw
 * popups. isRequesting is a busy flag of its own, separate from the isLoading flag on the records
 * page.
 */
data class EarningsUiState(
    val goldBalance: Int = 0,
    val moneyBalance: Double = 0.0,
    val goldExchangeRate: Double = 10000.0, // 金币兑换现金比例
    val withdrawalOptions: List<WithdrawalOption> = emptyList(), // 提现选项
    val selectedQuota: Double = 20.0,
    val toast: String = "",
    val showRedeemPopup: Boolean = false,
    val showWithdrawPopup: Boolean = false,
    val realName: String = "",
    val isRequesting: Boolean = false
)

/** The records page: gold (GEM) and cash tabs, each with its loaded pages. */
data class EarningsRecordUiState(
    val goldBalance: Int = 0,
    val cashBalance: Double = 0.0,
    val currentTab: RecordTab = RecordTab.GEM,
    val gemRecords: List<GoldRecordModel> = emptyList(),
    val cashRecords: List<CashRecordModel> = emptyList(),
    val isLoading: Boolean = false
)
