package com.example.myapplication2.network

// 图片值项
data class PicValueItem(
    val url: String,
    val rotate: Int = 1,
    val width: String = "",
    val height: String = ""
)
