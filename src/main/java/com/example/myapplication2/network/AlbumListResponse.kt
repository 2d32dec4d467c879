/*
 * Album list response; Gson reads the picture list from whichever of urls, list, data or records
 * the JSON contains.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class AlbumListResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "urls", alternate = ["list", "data", "records"])
    val urls: List<AlbumPicItem>? = null
)
