/*
 * Carries the policy fields OssUploadHelper posts with each upload; Gson also reads alternate
 * backend names for accessKey and cdnUrl.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class OssPolicyData(
    val url: String = "",

    // OSS 后端可能使用不同的字段名
    @SerializedName(value = "accessKey", alternate = ["OSSAccessKeyId", "accessKeyId"])
    val accessKey: String = "",

    val policy: String = "",
    val signature: String = "",

    @SerializedName(value = "cdnUrl", alternate = ["host", "baseUrl"])
    val cdnUrl: String = ""
)
