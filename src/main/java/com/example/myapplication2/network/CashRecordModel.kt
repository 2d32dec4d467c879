/*
 * Holds one cash record's description, creation time and numeric amount.
 */
package com.example.myapplication2.network

data class CashRecordModel(
    val description: String? = "",
    val createTime: String? = "",
    val num: Int? = 0
)
