package com.example.myapplication2.network

/**
 * The gold awarded for a watched ad; nextAward is the gold of the next ad in the chain.
 */
data class GoldAdAwardGoldResponse(
    val code: Int,
    val msg: String? = "",
    val nextAward: Int? = null
)
