/*
 * Reads one uploaded file URL from a picUrl, url or fileUrl key.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class UploadFileItem(
    @SerializedName(value = "picUrl", alternate = ["url", "fileUrl"]) val picUrl: String? = ""
)
