package com.example.myapplication2.network

/**
 * A study category.
 */
data class StudyCatalogModel(
    val id: String = "",
    val name: String = ""
)
