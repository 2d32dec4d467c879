package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

// 编辑个人信息返回体
data class EditProfileResponse(
    val code: Int,
    val msg: String? = "",
    @SerializedName(value = "wxInfo", alternate = ["data", "userInfo"])
    val wxInfo: EditProfileModel? = null
)
