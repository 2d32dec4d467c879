/*
 * Holds a result with only a status code and an optional message.
 */
package com.example.myapplication2.network

data class ShortVideoDoGoldResponse(
    val code: Int,
    val msg: String? = ""
)
