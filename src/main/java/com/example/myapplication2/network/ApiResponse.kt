/*
 * Generic envelope that pairs a status code and message with an optional payload of type T.
 */
package com.example.myapplication2.network

data class ApiResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)
