/*
 * Sends a short-video like or unlike request for HomeViewModel, picking the endpoint from the
 * video's current like state.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.VideoModel

suspend fun HomeViewModel.sendVideoLike(video: VideoModel, videoId: String, userUid: Any) {
        try {
            // An isLike of 0 calls the like endpoint; any other value cancels.
            if (video.isLike == 0) {
                 RetrofitClient.api.handleShortVideoDoLikes(mapOf("id" to videoId, "fromUid" to userUid))
            } else {
                 RetrofitClient.api.handleShortVideoCancelLikes(mapOf("id" to videoId, "fromUid" to userUid))
            }
        } catch (e: Exception) {
            // Failures are only logged, and no state is rolled back.
            e.printStackTrace()
        }
    }
