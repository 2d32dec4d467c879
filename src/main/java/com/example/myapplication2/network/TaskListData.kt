package com.example.myapplication2.network

/**
 * 任务列表外层数据模型
 */
data class TaskListData(
    val keepSingDays: Int? = 0, // 连续签到天数
    val signFlag: Boolean? = false, // 今日是否签到
    val taskList: List<TaskItemData>? = emptyList() // 任务列表数据
)
