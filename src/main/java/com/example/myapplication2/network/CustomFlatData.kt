/*
 * Holds nullable sum, money, gold exchange rate and first-withdrawal fields; any may be null.
 */
package com.example.myapplication2.network

data class CustomFlatData(
    val unableSum: Int? = 0,

    val unableMoney: Int? = 0,

    // 金币比例，默认 10000
    val goldExchangeRate: Double? = 10000.0,

    val firstWithdrawalUse: Int? = 0
)
