package com.example.myapplication2.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.VideoModel

/**
 * Reading .value during composition subscribes the caller to recomposition when the state changes.
 */
internal fun readFlag195(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag196(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlag198(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag199(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun DisposableEffectScope.createPlayerListenerEffect(
    player: ExoPlayer,
    startFetchPlayback: () -> Unit,
    isBuffering: MutableState<Boolean>
): DisposableEffectResult {
    val listener = VideoPlayerItemListener(startFetchPlayback, isBuffering)
    player.addListener(listener)
    // Each effect run adds its own listener, and removing it here stops listeners from piling up
    // on the shared player when the effect restarts or leaves composition.
    return onDispose { player.removeListener(listener) }
}

internal fun readFlag208(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag209(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong211(state: MutableState<Long>): Long = state.value

internal fun writeLong212(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readLong214(state: MutableState<Long>): Long = state.value

internal fun writeLong215(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readLong217(state: MutableState<Long>): Long = state.value

internal fun writeLong218(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readFloat220(state: MutableState<Float>): Float = state.value

internal fun writeFloat221(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun formatTime(ms: Long): String {
    // Integer division truncates, and minutes are not capped at 60: 999 ms gives "00:00", 125000
    // ms gives "02:05", and 3725000 ms gives "62:05".
    val s = ms / 1000
    return "%02d:%02d".format(s / 60, s % 60)
}

@OptIn(UnstableApi::class)
internal fun createPlayerView(
    player: ExoPlayer,
    screenWidth: Float,
    isBuffering: Boolean,
    showControls: MutableState<Boolean>,
    showScrubber: MutableState<Boolean>,
    isDragging: MutableState<Boolean>,
    scrubberReverted: MutableState<Boolean>,
    scrubberPosition: MutableState<Long>,
    scrubberDuration: MutableState<Long>,
    ctx: Context
): PlayerView {
    // Built-in controls are off; touches are handled by the custom listener.
    return PlayerView(ctx).apply {
        useController = false
        controllerAutoShow = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        this.player = player
        // isBuffering arrives as a plain Boolean, so this listener keeps the value from when the
        // view was built. The MutableState arguments stay live.
        setOnTouchListener(
            VideoPlayerTouchListener(
                player, screenWidth, isBuffering,
                showControls, showScrubber, isDragging, scrubberReverted, scrubberPosition, scrubberDuration
            )
        )
    }
}
private fun readCount6(state: State<Int>): Int = state.value

private fun readVideos7(state: State<List<VideoModel>>): List<VideoModel> = state.value

internal fun readComments8(state: State<List<CommentModel>>): List<CommentModel> = state.value

private fun readCount9(state: State<Int>): Int = state.value

private fun readVideos10(state: State<List<VideoModel>>): List<VideoModel> = state.value

internal fun readComments11(state: State<List<CommentModel>>): List<CommentModel> = state.value

private fun readCount12(state: State<Int>): Int = state.value

private fun readFlag13(state: State<Boolean>): Boolean = state.value

private fun writeVideo16(state: MutableState<VideoModel?>, value: VideoModel?) { state.value = value }

private fun writeVideo19(state: MutableState<VideoModel?>, value: VideoModel?) { state.value = value }

private fun writeText31(state: MutableState<String>, value: String) { state.value = value }

private fun writeText44(state: MutableState<String>, value: String) { state.value = value }

internal fun DisposableEffectScope.createPlayerDisposeEffect(player: ExoPlayer): DisposableEffectResult {
    return onDispose {
        // The player is stopped and emptied of media items but not released here, so the same
        // instance can take new media afterwards.
        player.stop()
        player.clearMediaItems()
    }
}
