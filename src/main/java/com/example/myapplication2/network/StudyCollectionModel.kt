package com.example.myapplication2.network

/**
 * A study course (a collection of lessons).
 */
data class StudyCollectionModel(
    val id: String = "",
    val title: String? = "",
    val cover: String? = ""
)
