/*
 * Effect result that detaches the given listener from the player when its effect is disposed.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerItemListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
