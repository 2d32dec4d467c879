package com.example.myapplication2.network

/**
 * A topic (category) tab; name is its label.
 */
data class TopicTypeModel(
    val id: String = "",
    val name: String = ""
)
