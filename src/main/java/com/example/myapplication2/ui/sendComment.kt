/*
 * Posts a short-video comment; on success it increments the cached commentNum at videoIndex in
 * _videoList, calls onSuccess, then refreshes that video's comments, while rejection or exceptions
 * go to onError.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.RetrofitClient

suspend fun HomeViewModel.submitComment(
    videoId: String,
    content: String,
    videoIndex: Int,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val response = RetrofitClient.api.handleShortVideoCommentDos(
            mapOf("id" to videoId, "commentContent" to content)
        )
        // Codes 0 and 200 both count as success; otherwise onError gets response.msg or a fixed
        // fallback.
        if (response.code == 0 || response.code == 200) {
            // Bump the local comment count so the list reflects the new comment immediately
            val currentList = _videoList.value.toMutableList()
            // An out-of-range index, such as 5 on a 3-item list, skips the bump yet still reports
            // success.
            if (videoIndex in currentList.indices) {
                val old = currentList[videoIndex]
                currentList[videoIndex] = old.copy(commentNum = old.commentNum + 1)
                _videoList.value = currentList
            }
            onSuccess()
            loadComments(videoId, refresh = true)
        } else {
            onError(response.msg ?: "发表失败，请稍后重试")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        onError("网络异常，请检查网络后重试")
    }
}
