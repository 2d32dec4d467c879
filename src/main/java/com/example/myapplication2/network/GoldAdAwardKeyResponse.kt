package com.example.myapplication2.network

/**
 * The one-time key that the client encrypts and sends back with api/gold/ad_award_gold.
 */
data class GoldAdAwardKeyResponse(
    val code: Int,
    val msg: String? = "",
    val key: String? = null
)
