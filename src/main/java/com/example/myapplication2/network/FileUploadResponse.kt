package com.example.myapplication2.network

/**
 * 文件上传响应
 */
data class FileUploadResponse(
    val code: Int,
    val msg: String? = "",
    val worksId: String? = ""
)
