package com.example.myapplication2.network

/**
 * 图片文件上传请求（type 默认为 "2"）
 */
data class FileUploadPicRequest(
    val userId: String,
    val picValue: List<PicValueItem>,
    val type: String = "2",
    val worksId: String = ""
)
