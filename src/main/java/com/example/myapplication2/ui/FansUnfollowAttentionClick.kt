/*
 * Click handler that prepares an unfollow-attention confirmation: it stores the target uid and
 * opens the dialog, leaving the unfollow itself to whoever reads those states.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.FansItemModel

// Unfollow attention: remembers the target uid and shows the confirm dialog
class FansUnfollowAttentionClick(
    private val item: FansItemModel,
    private val pendingUnfollowAttentionUid: MutableState<String?>,
    private val showUnfollowAttentionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Falls back from attentionUid to userUid, then to an empty string when both are null.
        val attentionUid = item.attentionUid ?: item.userUid ?: ""
        pendingUnfollowAttentionUid.value = attentionUid
        showUnfollowAttentionDialog.value = true
    }
}
