/*
 * User profile record for Gson, where id, nickname, header and like accept alias keys and every
 * field is a nullable string.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep the empty-string defaults, but an explicit JSON null still stores null, so
 * readers check both; colliding aliases keep the last value read.
 */
data class EditProfileModel(
    // 用 SerializedName 兼容多种字段名，userId 或 user_id 也能接收
    @SerializedName(value = "id", alternate = ["userId", "user_id"])
    val id: String? = "",

    // 昵称字段叫 nick_name 或 userName 也能接收
    @SerializedName(value = "nickName", alternate = ["nick_name", "userName"])
    val nickName: String? = "",

    @SerializedName(value = "header", alternate = ["avatar", "headImg"])
    val header: String? = "",

    val gender: String? = "",
    val birth: String? = "",
    val province: String? = "",
    val city: String? = "",
    val district: String? = "",
    val introduction: String? = "",
    @SerializedName(value = "like", alternate = ["likes", "hobbies"])
    val like: String? = "",
    val mobile: String? = "",
    val zodiac: String? = "",
    val realProvince: String? = "",
    val realCity: String? = "",
    val realArea: String? = ""
)
