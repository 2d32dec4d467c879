/*
 * Maps one team member read from JSON; the header, realName, nickName and adSum fields each accept
 * alternate key spellings when read, while writing uses the first name.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class TeamMemberItem(
    @SerializedName(value = "header", alternate = ["avatar", "headImg"]) val header: String? = "",
    @SerializedName(value = "realName", alternate = ["real_name"]) val realName: String? = "",
    @SerializedName(value = "nickName", alternate = ["nick_name", "userName"]) val nickName: String? = "",
    val mobile: String? = "",
    val uid: String? = "",
    @SerializedName(value = "adSum", alternate = ["ad_sum"]) val adSum: Long? = 0
)
