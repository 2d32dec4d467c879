/*
 * Holds one friend's profile fields, each defaulting to an empty string.
 */
package com.example.myapplication2.network

data class FriendItemModel(
    val uid: String = "",
    val avatar: String = "",
    val nickname: String = "",
    val sex: String = "",
    val birth: String = "",
    val profession: String = ""
)
