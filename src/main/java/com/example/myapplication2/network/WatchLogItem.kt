/*
 * Describes one watch-history entry read by Gson. Alternate names let title, collection name, both
 * covers and work type come from either of two key spellings.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class WatchLogItem(
    val id: String = "",
    val cid: String? = "",
    @SerializedName(value = "title", alternate = ["name"])
    val title: String? = "",
    @SerializedName(value = "cname", alternate = ["collectionName"])
    val cname: String? = "",
    @SerializedName(value = "coverUrl", alternate = ["cover"])
    val coverUrl: String? = "",
    @SerializedName(value = "pcoverUrl", alternate = ["dramaCover"])
    val pcoverUrl: String? = "",
    @SerializedName(value = "workType", alternate = ["work_type"])
    val workType: String? = "1"
)
