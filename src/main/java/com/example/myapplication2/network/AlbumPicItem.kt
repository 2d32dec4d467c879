/*
 * Holds one album picture. Gson fills its id, image URL and works id from the camelCase or listed
 * alternate keys, and missing keys keep the empty-string defaults.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class AlbumPicItem(
    @SerializedName(value = "picId", alternate = ["id", "pic_id"])
    val picId: String = "",
    @SerializedName(value = "picUrl", alternate = ["url", "pic_url"])
    val picUrl: String? = "",
    @SerializedName(value = "worksId", alternate = ["works_id"])
    val worksId: String? = ""
)
