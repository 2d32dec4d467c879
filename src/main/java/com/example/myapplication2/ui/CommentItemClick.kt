/*
 * Click handler for a comment notification row that, when invoked, hands the comment's work id,
 * work type, user uid and picture URL to openNoticeWork with the video and photo detail targets.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.CommentReceiveModel
import com.example.myapplication2.network.FeaturedItemModel

class CommentItemClick(
    private val item: CommentReceiveModel,
    private val videoDetailTarget: MutableState<FeaturedItemModel?>,
    private val photoDetailTarget: MutableState<FeaturedItemModel?>
) : () -> Unit {
    override fun invoke() {
        openNoticeWork(videoDetailTarget, photoDetailTarget, item.worksId, item.workType, item.userUid, item.picUrl)
    }
}
