/*
 * One badge entry, with status a non-null Int defaulting to 0.
 */
package com.example.myapplication2.network

data class UserBadgeModel(
    val badgeId: String? = "",
    val name: String? = "",
    val status: Int = 0
)
