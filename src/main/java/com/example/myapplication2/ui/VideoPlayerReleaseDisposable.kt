/*
 * Effect result that releases the player when its effect is disposed. The player is unusable after
 * that.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
