/*
 * Status response repeating amount and rate fields both top-level and inside nested data.
 */
package com.example.myapplication2.network

data class CustomFlatResponse(
    val code: Int,
    val msg: String?,

    // 金币/现金字段均可为空，并带默认值
    val unableSum: Int? = 0,

    val unableMoney: Int? = 0,
    val goldExchangeRate: Double? = 10000.0,
    val data: CustomFlatData? = null
)
