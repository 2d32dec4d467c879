package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * 评论通知实体类
 * 除 id 外的字符串字段都可能是空字符串或 null，使用前需做空值判断。
 */
data class CommentReceiveModel(
    /** 评论唯一标识ID */
    @SerializedName("id")
    val id: String = "",

    /** 头像URL */
    @SerializedName("header")
    val header: String? = "",

    /** 用户昵称 */
    @SerializedName("nick_name")
    val nickName: String? = "",

    /** 时间差描述 */
    @SerializedName("diffDec")
    val diffDec: String? = "",

    /** 是否已读 */
    @SerializedName("is_read")
    val isRead: Int = 0,

    /** 图片URL */
    @SerializedName("pic_url")
    val picUrl: String? = "",

    /** 文字内容 */
    @SerializedName("text")
    val text: String? = "",

    /** 评论内容 */
    @SerializedName("comment")
    val comment: String? = "",

    /** 作品ID */
    @SerializedName("works_id")
    val worksId: String? = "",

    /** 作品类型 */
    @SerializedName("work_type")
    val workType: String? = "",
    /** 用户 uid */
    @SerializedName("user_uid")
    val userUid: String? = "",
)
