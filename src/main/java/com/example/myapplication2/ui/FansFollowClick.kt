/*
 * Click handler for a fan row's follow button that works only through the dialog states it is
 * given and the view model.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.FansItemModel

// Follow button: mutual fans need an unfollow confirmation, others are followed directly
class FansFollowClick(
    private val item: FansItemModel,
    private val index: Int,
    private val viewModel: MessageNotifyViewModel,
    private val pendingUnfollowIndex: MutableState<Int?>,
    private val pendingUnfollowUid: MutableState<String?>,
    private val showUnfollowDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the exact string "1" counts as mutual; null or any other value takes the direct
        // follow path.
        if (item.isMutual == "1") {
            pendingUnfollowIndex.value = index
            // A null uid is stored as an empty string, so the confirmation dialog always has a
            // non-null value.
            pendingUnfollowUid.value = item.userUid ?: ""
            showUnfollowDialog.value = true
        } else {
            viewModel.followFan(item.userUid ?: "", index)
        }
    }
}
