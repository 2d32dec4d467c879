package com.example.myapplication2.ui

import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.RetrofitClient

suspend fun HomeViewModel.sendFeaturedLike(cancel: String, worksId: String, item: FeaturedItemModel, isCurrentlyLiked: Boolean) {
        try {
            val resp = RetrofitClient.api.giveLikes(
                mapOf(
                    "cancel" to cancel,
                    "works_id" to worksId,
                    "type" to "2",
                    "to_uid" to item.userUid
                )
            )
            // A refused like is reverted below, like a failed request.
            if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")

            // 仅在点赞（而非取消点赞）时触发任务
            if (!isCurrentlyLiked) {
                // A failed task call is caught here, so it never reverts a like the server already
                // accepted.
                try {
                    RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "8"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Revert UI
            _featuredList.value = _featuredList.value.map {
                // Rows match on id (worksId, else the plain id); item holds the pre-toggle state, so
                // this undoes the earlier change.
                if (it.id == worksId) {
                     it.copy(isLike = item.isLike, likeNum = item.likeNum)
                } else it
            }
        }
    }
