package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * 社区feed流数据模型
 */
data class FeedItemModel(
    @SerializedName(value = "worksId", alternate = ["works_id", "worksID"]) val worksId: String = "",
    @SerializedName(value = "userUid", alternate = ["user_uid"]) val userUid: String = "",
    @SerializedName(value = "userId", alternate = ["user_id"]) val userId: String = "",
    @SerializedName(value = "nickName", alternate = ["userName", "name"]) val nickName: String? = "",
    @SerializedName(value = "avatar", alternate = ["header", "headImg", "userAvatar"]) val avatar: String? = "",
    @SerializedName(value = "createTime", alternate = ["addTime", "date"]) val createTime: String? = "",
    @SerializedName(value = "text", alternate = ["content", "desc"]) val content: String? = "",
    val picUrl: String? = "",
    val coverUrl: String? = "",
    @SerializedName(value = "videoUrl", alternate = ["url", "playUrl"]) val videoUrl: String? = "",
    var isLike: Int = 0,
    var isAttention: Int = 0,
    var likeNum: Int = 0,
    var commentNum: Int = 0,
    val workType: String? = ""
)
