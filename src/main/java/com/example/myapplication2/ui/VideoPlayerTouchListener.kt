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
    private val accumulatedDragXDelegate: MutableState<Float>,
    private val isDraggingDelegate: MutableState<Boolean>,
    private val videoDurationMsDelegate: MutableState<Long>,
    private val startPositionMsDelegate: MutableState<Long>,
    private val dragPositionMsDelegate: MutableState<Long>,
    private val isUserPausedDelegate: MutableState<Boolean>
) : View.OnTouchListener {
    /**
     * A move under 8px on both axes still counts as a tap.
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
                accumulatedDragXDelegate.value = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // The direction is fixed once per gesture, at the first move past the slop.
                if (!directionLocked && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    directionLocked = true
                    isHorizontal = abs(dx) > abs(dy)
                    if (isHorizontal) {
                        val duration = exoPlayer.duration
                        // An unknown duration (negative) starts no drag, so the gesture is not
                        // consumed.
                        if (duration > 0) {
                            isDraggingDelegate.value = true
                            videoDurationMsDelegate.value = duration
                            startPositionMsDelegate.value = exoPlayer.currentPosition
                            dragPositionMsDelegate.value = startPositionMsDelegate.value
                            exoPlayer.pause()
                        }
                    }
                }
                if (isHorizontal && isDraggingDelegate.value) {
                    accumulatedDragXDelegate.value = event.x - downX
                    // Dragging 75% of the screen width covers the whole video. With a 1080px width
                    // and 60000 ms, a 405px drag moves 30000 ms.
                    val secToGo = accumulatedDragXDelegate.value / (screenWidthPx * 0.75f) *
                        videoDurationMsDelegate.value
                    val newMs = (startPositionMsDelegate.value + secToGo.toLong())
                        .coerceIn(0L, videoDurationMsDelegate.value)
                    // Seeks only when the target is more than 500 ms away, which limits seeks
                    // during a drag.
                    if (abs(newMs - exoPlayer.currentPosition) > 500) {
                        exoPlayer.seekTo(newMs)
                    }
                    dragPositionMsDelegate.value = newMs
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (isDraggingDelegate.value) {
                    isDraggingDelegate.value = false
                    // Seeks to the exact dragged position, which the throttled seeks may have
                    // skipped.
                    exoPlayer.seekTo(dragPositionMsDelegate.value)
                    if (shouldPlay) {
                        exoPlayer.play()
                    }
                } else if (!directionLocked) {
                    isUserPausedDelegate.value = !isUserPausedDelegate.value
                }
            }
        }
        // Down is always consumed so the later events arrive. A horizontal gesture passes up or
        // cancel on.
        return !isHorizontal
    }
}
