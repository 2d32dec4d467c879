/*
 * Holds two nullable counts, total and finish, both null when absent.
 */
package com.example.myapplication2.network

data class GoldAwardNumData(
    val total: Int? = null,
    val finish: Int? = null
)
