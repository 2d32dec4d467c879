package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 精选评论
data class FeaturedCommentModel(
    val id: String,
    @SerializedName(value = "header", alternate = ["avatar", "uavatar", "headImg"])
    val header: String? = "",
    @SerializedName(value = "nick_name", alternate = ["nickName", "userName", "unickName"])
    val nickName: String? = "",
    @SerializedName(value = "comment", alternate = ["content", "commentContent"])
    val comment: String? = "",
    @SerializedName(value = "diffDec", alternate = ["createTime", "create_time", "addTime"])
    val diffDec: String? = ""
)
