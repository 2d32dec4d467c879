/*
 * Holds one user's profile as Gson parses it from JSON. Several fields accept alternate key names,
 * so payloads that spell the id, nickname, avatar, hobbies, charm or IM id keys differently all
 * fill the same model.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor. A key missing from the JSON
 * therefore keeps "" or 0L, but an explicit JSON null still gives null.
 */
data class UserProfileModel(
    @SerializedName("uid") val uid: String? = "",
    @SerializedName(value = "id", alternate = ["userId", "user_id"]) val userId: String? = "",
    @SerializedName(value = "nickName", alternate = ["nick_name", "userName"]) val nickName: String? = "",
    @SerializedName(value = "header", alternate = ["avatar", "headImg"]) val header: String? = "",
    val gender: String? = "",
    val birth: String? = "",
    val province: String? = "",
    val city: String? = "",
    val introduction: String? = "",
    @SerializedName(value = "like", alternate = ["likes", "hobbies"]) val like: String? = "",
    @SerializedName(value = "charmValue", alternate = ["charm_value", "charm"]) val charmValue: Long? = 0L,
    @SerializedName(value = "tencentImId", alternate = ["imId", "im_id"]) val tencentImId: String? = ""
)
