/*
 * Holds one featured work item parsed by Gson, mapping several alternate JSON key spellings onto
 * each count, like flag, follow flag and media URL. Likes, comments and the two flags are mutable
 * so they can be updated in place after parsing, and the read-only id resolves one usable
 * identifier.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class FeaturedItemModel(
    @SerializedName("id")
    private val _id: String? = "",
    @SerializedName(value = "worksId", alternate = ["works_id"])
    val worksId: String? = "",
    val coverUrl: String? = "",
    val text: String? = "",
    val header: String? = "",
    val nickName: String? = "",
    @SerializedName(value = "likeNum", alternate = ["like_num", "likes"])
    var likeNum: Int = 0,
    @SerializedName(value = "isLike", alternate = ["is_like", "isLiked"])
    var isLike: Int = 0,
    @SerializedName(value = "commentNum", alternate = ["comment_num", "comments"])
    var commentNum: Int = 0,
    @SerializedName(
        value = "isAttention",
        alternate = [
            "is_attention",
            "isFollow",
            "is_follow",
            "isAtt",
            "is_att",
            "attention",
            "followed",
            "isFollowed"
        ]
    )
    var isAttention: Int = 0,
    @SerializedName(value = "workType", alternate = ["work_type"])
    val workType: String? = "",
    val visitNum: Int = 0,
    @SerializedName(value = "userUid", alternate = ["user_uid", "uid"])
    val userUid: String = "",
    val coverRotate: String? = "",
    @SerializedName(value = "videoUrl", alternate = ["url", "playUrl"])
    val videoUrl: String? = "",
    val picUrl: String? = ""
) {
    /**
     * Prefers a non-blank worksId, then a raw id that is neither blank nor "0", else an empty
     * string; for example worksId " " with id "17" gives "17", while worksId "" with id "0" gives
     * "".
     */
    val id: String get() {
        return worksId?.takeIf { it.isNotBlank() }
            ?: _id?.takeIf { it.isNotBlank() && it != "0" }
            ?: ""
    }
}
