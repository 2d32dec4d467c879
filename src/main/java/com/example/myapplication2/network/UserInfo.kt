/*
 * Plain data holder for a user's profile and account fields.
 */
package com.example.myapplication2.network

/**
 * Every field has a default, so the class can be built with no arguments; id and uid stay
 * non-null.
 */
data class UserInfo(
    val id: String = "",
    val uid: String = "",
    val userId: String? = "",
    val nickName: String? = "",
    val mobile: String? = "",
    val header: String? = "",
    val gender: String? = "",
    val charmValue: Long? = 0,
    val isAgent: Int? = 0
)
