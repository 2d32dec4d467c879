package com.example.myapplication2.network

/**
 * 单个任务项数据模型
 */
data class TaskItemData(
    val id: String, // 任务ID
    val name: String, // 任务名称
    val type: String, // 任务类型
    val num: String, // 上报标识
    val description: String? = "", // 任务描述
    val times: Int? = 0, // 任务总完成次数
    val finishTimes: Int? = 0, // 已完成次数
    val taskState: String? = "0", // 任务领取状态
    val targetState: String? = "0", // 任务完成状态
    val integral: String? = "0" // 任务奖励
)
