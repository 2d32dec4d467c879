/*
 * Holds a withdrawal response. The JSON key package maps to packageStr because package is a Kotlin
 * keyword.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class WithdrawalResponse(
    val code: Int,
    val msg: String? = "",
    val mchId: String? = "",
    val appId: String? = "",
    @SerializedName("package") val packageStr: String? = "",
    val outBillNo: String? = ""
)
