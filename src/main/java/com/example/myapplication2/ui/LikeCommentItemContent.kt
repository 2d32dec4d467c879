/*
 * Renders one like-notification row by copying fields from the LikeReceiveModel at the given index
 * into LikeCommentItem. Tapping the row runs a remembered LikeItemClick, which writes to the
 * shared video and photo detail targets.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.LikeReceiveModel

// 点赞列表的一行，用赞和评论共用的 LikeCommentItem 显示。
class LikeCommentItemContent(
    private val items: List<LikeReceiveModel>,
    private val videoDetailTarget: MutableState<FeaturedItemModel?>,
    private val photoDetailTarget: MutableState<FeaturedItemModel?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, actualIndex: Int) {
        val item = items[actualIndex]
        val header = item.header
        val nickName = item.nickName
        val timeText = item.diffDec
        val isRead = item.isRead
        // Type 1 shows the "collected this post" text; any other type, such as 0, shows the "liked
        // this post" text.
        val actionText = if (item.type == 1) "收藏了这条动态" else "赞了这条动态"
        val coverUrl = item.picUrl
        val quoteText = item.text
        // Keyed on item alone, so the handler persists across recompositions until the row's item
        // changes.
        val onItemClick = remember(item) {
            LikeItemClick(item, videoDetailTarget, photoDetailTarget)
        }
        LikeCommentItem(
            header = header,
            nickName = nickName,
            timeText = timeText,
            isRead = isRead,
            actionText = actionText,
            coverUrl = coverUrl,
            quoteText = quoteText,
            onItemClick = onItemClick
        )
    }
}
