package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// User info model
data class UserInfoModel(
    val uid: String? = "",
    // Support multiple possible backend field names for user id
    @SerializedName(value = "id", alternate = ["userId", "user_id", "uuid"])
    val userId: String? = "",
    @SerializedName(value = "nickName", alternate = ["nickname", "nick_name", "userName"])
    val nickName: String? = "",
    // Avatar/header fields
    @SerializedName(value = "avatar", alternate = ["header", "headImg", "userAvatar"])
    val avatar: String? = "",
    val gender: String? = "",
    val mobile: String? = "",
    @SerializedName(value = "charmValue", alternate = ["charm_value", "charm"])
    val charmValue: Long? = 0,
    // Agent flag
    @SerializedName(value = "isAgent", alternate = ["is_agent"])
    val isAgent: Int? = 0
)
