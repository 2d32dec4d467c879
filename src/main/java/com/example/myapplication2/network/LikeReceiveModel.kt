/*
 * Holds one "like received" notification parsed by Gson, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that lets missing keys
 * keep these defaults; nullable types still allow explicit JSON nulls.
 */
data class LikeReceiveModel(
    @SerializedName("id") val id: String = "",
    @SerializedName("header") val header: String? = "",
    @SerializedName("nick_name") val nickName: String? = "",
    @SerializedName("diffDec") val diffDec: String? = "",
    @SerializedName("is_read") val isRead: Int = 0,
    @SerializedName("pic_url") val picUrl: String? = "",
    @SerializedName("text") val text: String? = "",
    @SerializedName("type") val type: Int = 0,
    @SerializedName("works_id") val worksId: String? = "",
    @SerializedName("work_type") val workType: String? = "",
    @SerializedName("user_uid") val userUid: String? = ""
)
