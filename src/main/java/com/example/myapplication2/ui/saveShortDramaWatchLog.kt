/*
 * Sends the drama watch-log save for one video id under the key "id"; the response is unused.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.RetrofitClient

suspend fun postShortDramaWatchLog(videoId: String) {
    try {
        val params = mapOf(
            "id" to videoId
        )
        RetrofitClient.api.handleShortDramaWatchLogSaves(params)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
