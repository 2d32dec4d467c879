/*
 * Touch handler for a video view. On down it records the start point. On move it locks a direction
 * once the finger passes the slop. A horizontal lock on a video of known length starts a scrub:
 * the player pauses and the drag distance is mapped to a position. The MutableState fields share
 * drag progress and pause state with the UI, while the plain vars hold per-gesture state and are
 * reset on every ACTION_DOWN.
 */
package com.example.myapplication2.ui

import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

// 水平拖动调整播放进度，点击切换用户暂停状态。
internal class VideoPlayerTouchListener(
    private val exoPlayer: ExoPlayer,
    private val screenWidthPx: Float,
    private val shouldPlay: Boolean,
    private val accumulatedDragX: MutableState<Float>,
    private val isDragging: MutableState<Boolean>,
    private val videoDurationMs: MutableState<Long>,
    private val startPositionMs: MutableState<Long>,
    private val dragPositionMs: MutableState<Long>,
    private val isUserPaused: MutableState<Boolean>
) : View.OnTouchListener {
    /**
     * The threshold is compared with raw event coordinates, so it is in pixels, not dp.
     */
    private val touchSlop = 8f
    private var downX = 0f
    private var downY = 0f
    private var directionLocked = false
    private var isHorizontal = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                directionLocked = false
                isHorizontal = false
                accumulatedDragX.value = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // The direction is chosen once per gesture, from the first move past the slop. The
                // larger axis wins, and a tie counts as vertical.
                if (!directionLocked && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    directionLocked = true
                    isHorizontal = abs(dx) > abs(dy)
                    if (isHorizontal) {
                        val duration = exoPlayer.duration
                        // ExoPlayer reports a negative duration when the length is unknown. In
                        // that case no scrub starts, and later moves return false.
                        if (duration > 0) {
                            isDragging.value = true
                            videoDurationMs.value = duration
                            startPositionMs.value = exoPlayer.currentPosition
                            dragPositionMs.value = startPositionMs.value
                            exoPlayer.pause()
                        }
                    }
                }
                if (isHorizontal && isDragging.value) {
                    accumulatedDragX.value = event.x - downX
                    // 75% of the screen width spans the whole video. For example, at 1080px that
                    // span is 810px; a 405px drag on a 60000ms video moves 30000ms, so a start at
                    // 10000 becomes 40000, clamped to between 0 and the duration.
                    val msToGo = accumulatedDragX.value / (screenWidthPx * 0.75f) *
                        videoDurationMs.value
                    val newMs = (startPositionMs.value + msToGo.toLong())
                        .coerceIn(0L, videoDurationMs.value)
                    // The player seeks only when the target is more than 500ms from the current
                    // position, which limits seeks during a move. dragPositionMs is always
                    // updated, so the seek on release lands exactly.
                    if (abs(newMs - exoPlayer.currentPosition) > 500) {
                        exoPlayer.seekTo(newMs)
                    }
                    dragPositionMs.value = newMs
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (isDragging.value) {
                    isDragging.value = false
                    exoPlayer.seekTo(dragPositionMs.value)
                    // shouldPlay is fixed when the listener is built, so the scrub resumes
                    // playback only if playing was wanted at that time.
                    if (shouldPlay) {
                        exoPlayer.play()
                    }
                } else if (!directionLocked) {
                    // No locked direction means the finger stayed within the slop, so the gesture
                    // counts as a tap. The tap only flips the flag and does not pause the player
                    // here.
                    isUserPaused.value = !isUserPaused.value
                }
            }
        }
        // DOWN returns true because isHorizontal was just reset, and that is what keeps the
        // following MOVE and UP events coming to this view.
        return !isHorizontal
    }
}
