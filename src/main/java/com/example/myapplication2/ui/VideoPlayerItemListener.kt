/*
 * Player listener that runs a callback once, the first time the player moves to the next position
 * on its own, such as at the end of an item. The shared firstPlayEnded flag records that this has
 * happened.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class VideoPlayerItemListener(
    private val onFirstPlayEnd: (() -> Unit)?,
    private val firstPlayEnded: MutableState<Boolean>
) : Player.Listener {
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // The flag is set before the callback runs, so later automatic transitions are ignored.
        // The flag stays set until its owner resets it.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION &&
            !firstPlayEnded.value
        ) {
            firstPlayEnded.value = true
            onFirstPlayEnd?.invoke()
        }
    }
}
