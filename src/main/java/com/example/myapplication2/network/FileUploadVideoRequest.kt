package com.example.myapplication2.network

/**
 * 视频文件上传请求（type 默认为 "2"）
 */
data class FileUploadVideoRequest(
    val userId: String,
    val picValue: List<PicValueItem> = emptyList(),
    val type: String = "2",
    val videoUrl: String
)
