/*
 * Holds three unread counters for likes, comments and fans, each defaulting to zero.
 */
package com.example.myapplication2.network

data class IconNumData(
    val unread_like: Int = 0,
    val unread_comment: Int = 0,
    val unread_fans: Int = 0
)
