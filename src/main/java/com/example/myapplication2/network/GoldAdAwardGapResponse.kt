package com.example.myapplication2.network

/**
 * Progress of the rewarded-ad gold chain: gapTimes ads watched, gapNum the gold of each step,
 * rand the bonus of each step (0 = none).
 */
data class GoldAdAwardGapResponse(
    val code: Int,
    val msg: String? = "",
    val gapTimes: Int? = 0,
    val gapNum: List<Int>? = null,
    val rand: List<Int>? = null
)
