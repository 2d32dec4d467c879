package com.example.myapplication2.network

// 精选评论列表返回体
data class FeaturedCommentListResponse(
    val code: Int,
    val msg: String? = "",
    val data: List<FeaturedCommentModel>? = emptyList()
)
