package com.example.myapplication2.ui

/**
 * isCompleted is stored apart from current and max; both states default to "0".
 */
data class DailyTask(
    val id: String,
    val type: String,
    val name: String,
    val reward: String,
    val integral: String,
    val desc: String,
    val max: Int,
    val current: Int,
    val iconUrl: String,
    val taskState: String = "0",
    val targetState: String = "0",
    val isCompleted: Boolean = false
)
