/*
 * Renders one fans-list row at a given index by building a FansFollowClick and passing it to
 * FansItem. The three dialog states are shared by every row, so whichever row was clicked last
 * decides which fan the unfollow dialog targets.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.myapplication2.network.FansItemModel

// 粉丝列表的一行。
class FansItemContent(
    private val items: List<FansItemModel>,
    private val viewModel: MessageNotifyViewModel,
    private val pendingUnfollowIndex: MutableState<Int?>,
    private val pendingUnfollowUid: MutableState<String?>,
    private val showUnfollowDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, actualIndex: Int) {
        // An actualIndex outside items throws here.
        val item = items[actualIndex]
        // The handler is rebuilt only when item, actualIndex or viewModel changes; the dialog
        // states are not keys.
        val onFollowClick = remember(item, actualIndex, viewModel) {
            FansFollowClick(item, actualIndex, viewModel, pendingUnfollowIndex, pendingUnfollowUid, showUnfollowDialog)
        }
        FansItem(item = item, onFollowClick = onFollowClick)
    }
}
