package com.example.myapplication2.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * Plays one looping video in a PlayerView. Playback runs only while isPlaying is true and the user
 * has not paused it by tapping.
 */
@SuppressLint("UnsafeOptInUsageError")
@Composable
fun VideoPlayerItem(
    videoUrl: String,
    isPlaying: Boolean,
    onFirstPlayEnd: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val isUserPaused = remember { mutableStateOf(false) }
    val firstPlayEnded = remember { mutableStateOf(false) }

    // With no keys, remember builds the player once per composition, so a later change to videoUrl
    // does not reload the media.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
        }
    }

    // Listen for first play end (only fire once per resource) - no stopping
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The flag makes onFirstPlayEnd fire at most once until the reset below clears it.
                if (playbackState == Player.STATE_ENDED && !firstPlayEnded.value) {
                    firstPlayEnded.value = true
                    onFirstPlayEnd?.invoke()
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Reset user pause and first play ended when this video stops being current
    LaunchedEffect(isPlaying) {
        // Leaving the page clears both flags, so returning starts playing again and the first-end
        // callback can fire once more.
        if (!isPlaying) {
            isUserPaused.value = false
            firstPlayEnded.value = false
        }
    }

    // Only play if this is the active page and user hasn't paused
    val shouldPlay = isPlaying && !isUserPaused.value
    // Keyed on shouldPlay, so play or pause runs only when the combined condition flips, not on
    // every recomposition.
    LaunchedEffect(shouldPlay) {
        if (shouldPlay) {
            player.play()
        } else {
            player.pause()
        }
    }

    // Overlay visibility
    val controlsVisible = remember { mutableStateOf(false) }
    val position = remember { mutableStateOf(0L) }
    val duration = remember { mutableStateOf(0L) }
    val bufferedPosition = remember { mutableStateOf(0L) }

    // Video height state
    val videoHeight = remember { mutableStateOf(0f) }
    // Width in pixels, used below to turn an aspect ratio into a pixel height.
    val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()

    // Clean up on dispose
    DisposableEffect(Unit) {
        // After release the player cannot be used again, so this must run only when the composable
        // leaves.
        onDispose {
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }

    // Formats milliseconds as mm:ss
    fun formatTime(ms: Long): String {
        // Minutes do not wrap into hours: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
        val sec = (ms / 1000) % 60
        val min = (ms / 1000) / 60
        return "%02d:%02d".format(min, sec)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)
                    useController = false
                    // Set fixed 16:9 height by default, will update on first frame
                    val fixedHeight = (screenWidth * 9f / 16f).toInt()
                    // This replaces the params set above. A 16:9 default at 1080 px width gives
                    // 607 px.
                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, fixedHeight)
                    setBackgroundColor(android.graphics.Color.BLACK)
                    
                    // Tap toggles the user pause and shows the time overlay
                    setOnTouchListener { v, event ->
                        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                            // Only ACTION_DOWN toggles and is consumed. Flipping isUserPaused
                            // changes shouldPlay, which pauses or resumes the player.
                            isUserPaused.value = !isUserPaused.value
                            controlsVisible.value = true
                            // These values are read only at tap time, so the overlay shows a
                            // snapshot rather than a running clock.
                            position.value = player.currentPosition
                            // Duration is negative while unknown, so it is clamped to 0 and shows
                            // as "00:00".
                            duration.value = player.duration.coerceAtLeast(0L)
                            bufferedPosition.value = player.bufferedPosition
                            if (isUserPaused.value) {
                                // Restore the fixed height and black background while paused
                                val fixedHeight = (screenWidth * 9f / 16f).toInt()
                                v.layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, fixedHeight)
                                v.setBackgroundColor(android.graphics.Color.BLACK)
                            }
                            true
                        } else false
                    }
                    
                    // Detect first frame to resize and show
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    player.addListener(object : Player.Listener {
                        override fun onRenderedFirstFrame() {
                            val videoSize = player.videoSize
                            // Skips frames with no known size, which keeps the division below from
                            // using a zero height.
                            if (videoSize.width > 0 && videoSize.height > 0) {
                                val aspectRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
                                // Only resize if not paused (i.e., after first frame and not paused)
                                if (!isUserPaused.value) {
                                    // With a 1080 px width, a 1920x1080 video gives 607 px and a
                                    // 1080x1920 video gives 1920 px.
                                    val newHeight = (screenWidth / aspectRatio).toInt()
                                    videoHeight.value = newHeight.toFloat()
                                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, newHeight)
                                    setBackgroundColor(Color.Transparent.hashCode())
                                }
                            }
                        }
                        override fun onPlaybackStateChanged(state: Int) {
                            // The black background is cleared once the video is ready or playing,
                            // unless the user has paused.
                            if (state == Player.STATE_READY && !isUserPaused.value) {
                                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            }
                        }
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            if (isPlaying && !isUserPaused.value) {
                                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            }
                        }
                    })
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Play/pause overlay if paused
        if (isUserPaused.value) {
            AsyncImage(
                model = "https://cdn.example/buy/listplay.png",
                contentDescription = "Play/Pause Icon",
                modifier = Modifier
                    .size(64.dp)
            )
        }

        // Time overlay
        if (controlsVisible.value) {
            Box(
                modifier = Modifier
                    .background(Color(0x88000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = formatTime(position.value) + " / " + formatTime(duration.value),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
