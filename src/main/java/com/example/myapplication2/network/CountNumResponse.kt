/*
 * Carries a status code, optional message and optional count list.
 */
package com.example.myapplication2.network

data class CountNumResponse(
    val code: Int,
    val msg: String? = "",
    val countList: CountListData? = null
)
