package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 视频列表项
data class StudyVideoModel(
    val id: String,
    val title: String? = "",
    @SerializedName(value = "videoUrl", alternate = ["url", "playUrl"]) // 优先videoUrl，兼容其他字段
    val videoUrl: String? = "",
    @SerializedName(value = "cdescription", alternate = ["description", "desc"]) // 兼容课程描述字段
    val cdescription: String? = "",
    @SerializedName(value = "coverUrl", alternate = ["cover", "img"]) // 兼容封面字段
    val coverUrl: String? = ""
)
