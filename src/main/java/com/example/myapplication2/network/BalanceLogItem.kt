package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

/**
 * 余额流水数据模型。
 * JSON 字段名优先小驼峰，兼容字段通过 @SerializedName alternate 声明。
 */
data class BalanceLogItem(
    @SerializedName(value = "remark", alternate = ["desc", "description"])
    val remark: String? = "",
    @SerializedName(value = "mallOrderNo", alternate = ["mall_order_no", "orderNo"])
    val mallOrderNo: String? = "",
    @SerializedName(value = "createTime", alternate = ["create_time", "addTime"])
    val createTime: String? = "",
    @SerializedName(value = "amount", alternate = ["num", "money"])
    val amount: Long? = 0,
    @SerializedName(value = "beforeSum", alternate = ["before_sum", "balance"])
    val beforeSum: Long? = 0
)
