package com.example.myapplication2.ui

/**
 * completed is stored apart from finishTimes and times; both states default to "0".
 */
data class DailyTask(
    val id: String,
    val type: String,
    val title: String,
    val reward: String,
    val integral: String,
    val description: String,
    val times: Int,
    val finishTimes: Int,
    val iconUrl: String,
    val taskState: String = "0",
    val targetState: String = "0",
    val completed: Boolean = false
)
