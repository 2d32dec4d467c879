/*
 * Describes one video item read from JSON, with alternate key names for its title, collection
 * name, avatar, cover and video URLs.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * likeNum, isLike and commentNum are var so a shown item can be changed in place. Where several
 * alternate keys appear, Gson keeps the last one it reads, and serializing writes only the main
 * name.
 */
data class VideoModel(
    val id: String,
    @SerializedName(value="title", alternate=["name", "worksName"]) val title: String? = "",
    @SerializedName(value="cname", alternate=["collectionName"]) val cname: String? = "",
    val cid: String? = "",
    var likeNum: Int = 0,
    var isLike: Int = 0,
    var commentNum: Int = 0,
    val userUid: String? = "",
    @SerializedName(value="uavatar", alternate=["avatar", "header", "headImg", "userAvatar"]) val uavatar: String? = "",
    @SerializedName(value="coverUrl", alternate=["cover", "pcoverUrl"]) val coverUrl: String? = "",
    @SerializedName(value="videoUrl", alternate=["url", "playUrl"]) val videoUrl: String? = ""
)
