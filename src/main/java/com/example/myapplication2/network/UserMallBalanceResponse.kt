/*
 * Wraps a mall-balance reply: status code, optional message and balance data, null by default.
 */
package com.example.myapplication2.network

data class UserMallBalanceResponse(
    val code: Int,
    val msg: String? = "",
    val data: UserMallBalanceData? = null
)
