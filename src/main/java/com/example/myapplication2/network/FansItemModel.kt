package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 粉丝列表项模型
data class FansItemModel(
    @SerializedName("id") val id: String = "",
    @SerializedName("header") val header: String? = "",
    @SerializedName("nick_name") val nickName: String? = "",
    @SerializedName("create_time") val createTime: String? = "",
    @SerializedName("is_mutual") val isMutual: String? = "0",
    @SerializedName("user_uid") val userUid: String? = "",
    @SerializedName("attention_uid") val attentionUid: String? = ""
)
