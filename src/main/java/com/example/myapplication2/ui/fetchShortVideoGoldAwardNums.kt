/*
 * Sends the gold-award query with no parameters, ignores the response, and only prints failures.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.RetrofitClient

suspend fun loadShortVideoGoldAwardNums() {
    try {
        RetrofitClient.api.queryShortVideoGoldAwardNums(emptyMap())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
