/*
 * Sends a like or cancel-like request for a drama, choosing by video.isLike and passing the id and
 * currentUserUid as fromUid.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.VideoModel

suspend fun sendDramaLike(video: VideoModel, videoId: String, currentUserUid: Any) {
    try {
        // Only 0 means not liked; any other value, not just 1, sends the cancel request.
        if (video.isLike == 0) {
            RetrofitClient.api.handleShortDramaDoLikes(mapOf("id" to videoId, "fromUid" to currentUserUid))
        } else {
            RetrofitClient.api.handleShortDramaCancelLikes(mapOf("id" to videoId, "fromUid" to currentUserUid))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
