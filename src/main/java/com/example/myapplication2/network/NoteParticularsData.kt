/*
 * Holds the details of one note or work parsed by Gson, where each @SerializedName takes the
 * camelCase key plus its listed alternates, so replies using either naming fill the same property.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * The attention and like flags and counters are var, so they can be changed in place. When several
 * keys such as url and playUrl both appear, Gson keeps the last one read.
 */
data class NoteParticularsData(
    @SerializedName(value = "worksId", alternate = ["works_id"]) val worksId: String? = "",
    @SerializedName(value = "workType", alternate = ["work_type"]) val workType: String? = "",
    val text: String? = "",
    val header: String? = "",
    @SerializedName(value = "nickName", alternate = ["nick_name"]) val nickName: String? = "",
    @SerializedName(value = "userUid", alternate = ["user_uid"]) val userUid: String? = "",
    @SerializedName(value = "isAttention", alternate = ["is_attention"]) var isAttention: Int = 0,
    @SerializedName(value = "isLike", alternate = ["is_like"]) var isLike: Int = 0,
    @SerializedName(value = "likeNum", alternate = ["like_num"]) var likeNum: Int = 0,
    @SerializedName(value = "commentNum", alternate = ["comment_num"]) var commentNum: Int = 0,
    val createTime: String? = "",
    @SerializedName(value = "videoUrl", alternate = ["url", "playUrl"]) val videoUrl: String? = "",
    @SerializedName(value = "coverUrl", alternate = ["cover"]) val coverUrl: String? = "",
    val picUrl: String? = "",
    val uploadFileList: List<UploadFileItem>? = emptyList()
)
