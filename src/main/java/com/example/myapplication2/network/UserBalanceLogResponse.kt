/*
 * Status code and message wrapping a PageData of BalanceLogItem entries.
 */
package com.example.myapplication2.network

data class UserBalanceLogResponse(
    val code: Int,
    val msg: String? = "",
    val data: PageData<BalanceLogItem>? = null
)
