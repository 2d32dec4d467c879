/*
 * Click handler for a like notification row that forwards the liked work's id, type, user uid and
 * picture URL to openNoticeWork together with both detail targets.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.LikeReceiveModel

// Click on a like notification: opens the liked work
class LikeItemClick(
    private val item: LikeReceiveModel,
    private val videoDetailTarget: MutableState<FeaturedItemModel?>,
    private val photoDetailTarget: MutableState<FeaturedItemModel?>
) : () -> Unit {
    override fun invoke() {
        // Same arguments in the same order as CommentItemClick.
        openNoticeWork(videoDetailTarget, photoDetailTarget, item.worksId, item.workType, item.userUid, item.picUrl)
    }
}
