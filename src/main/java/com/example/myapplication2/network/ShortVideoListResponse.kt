package com.example.myapplication2.network

/**
 * A page of short videos or dramas; minute is the server's paging cursor, sent back with the next
 * request.
 */
data class ShortVideoListResponse(
    val code: Int,
    val msg: String? = "",
    val data: PageData<VideoModel>? = null,
    val minute: String? = null
)
