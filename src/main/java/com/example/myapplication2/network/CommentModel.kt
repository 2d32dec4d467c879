package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * 评论模型
 * 字段映射说明:
 * - uavatar: 头像 URL (可能在 avatar/header/headImg 字段)
 * - unickName: 昵称 (可能在 nickName/userName/nick_name 字段)
 * - content: 评论内容 (可能在 commentContent/comment 字段)
 * - createTime: 创建时间 (可能在 create_time/addTime 字段)
 */
data class CommentModel(
    val id: String,
    @SerializedName(value = "uavatar", alternate = ["avatar", "header", "headImg"])
    val uavatar: String? = "",
    @SerializedName(value = "unickName", alternate = ["nickName", "userName", "nick_name"])
    val unickName: String? = "",
    @SerializedName(value = "content", alternate = ["commentContent", "comment"])
    val content: String? = "",
    @SerializedName(value = "createTime", alternate = ["create_time", "addTime"])
    val createTime: String? = ""
)
