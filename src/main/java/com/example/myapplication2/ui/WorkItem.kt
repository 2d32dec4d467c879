package com.example.myapplication2.ui

// 作品实体
data class WorkItem(
    val worksId: String,
    val picUrl: String?,
    val likeNum: Int,
    var isLike: Int
)
