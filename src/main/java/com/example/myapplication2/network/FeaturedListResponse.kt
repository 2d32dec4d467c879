/*
 * Response envelope with a status code and message, one page of featured items, and ordering and
 * distinct-flag paging values.
 */
package com.example.myapplication2.network

data class FeaturedListResponse(
    val code: Int,
    val msg: String?,
    val list: PageData<FeaturedItemModel>?,
    val order: String?,
    val sort: String?,
    val distinctFlag: String?,
    val distinctFlagEnd: Int?,
    val maxDistinct: String?,
    val preDistinctFlag: String?
)
