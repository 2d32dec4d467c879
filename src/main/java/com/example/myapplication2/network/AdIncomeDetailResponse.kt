/*
 * Response envelope for income details, with the rows wrapped in a PageData page.
 */
package com.example.myapplication2.network

data class AdIncomeDetailResponse(
    val code: Int,
    val msg: String? = "",
    val data: PageData<AdIncomeDetailItem>? = null
)
