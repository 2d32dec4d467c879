package com.example.myapplication2.network

/**
 * 关注/粉丝数量数据模型
 * @property attentionCount 关注数量
 * @property fansCount 粉丝数量
 */
data class CountListData(
    val attentionCount: Int? = 0,
    val fansCount: Int? = 0
)
