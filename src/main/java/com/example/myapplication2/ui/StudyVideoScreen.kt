/*
 * Shows a study video screen for a catalog id: a top bar, a video area and two tabs, one with the
 * first item's description and one with the clickable video list. StudyVideoScreen reads the list
 * and loading flag from StudyVideoViewModel, and the selected row index picks the URL given to
 * StudyVideoPlayer. The player owns one ExoPlayer per URL and releases it when the URL changes or
 * it leaves composition. The player's fullscreen button reports back through onFullscreenChange,
 * so the screen hides its top bar and tabs and lets the video fill the column.
 */
package com.example.myapplication2.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * Accent colour for the spinners, the selected tab, its underline and the active catalog row.
 */
private val StudyBlue = Color(0xFF1F75FE)

/**
 * Holds the selected row, the selected tab and the fullscreen flag as local remembered state, so
 * they reset when the screen leaves composition.
 */
@Composable
fun StudyVideoScreen(
    cid: String,
    onBack: () -> Unit,
    viewModel: StudyVideoViewModel = viewModel()
) {
    // Keyed on cid, so init runs on first composition and again only when a different cid is
    // passed.
    LaunchedEffect(cid) {
        viewModel.init(cid)
    }

    val videoList by viewModel.videoList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val listState = rememberLazyListState()

    // Index into videoList of the row that is playing; changing it changes videoUrl and so
    // rebuilds the player.
    var activeCatalog by remember { mutableStateOf(0) }
    var selectedTab by remember { mutableStateOf(1) } // 0=简介 1=目录
    // Set only by the player's fullscreen callback; while true, the top bar and tabs are skipped
    // and the video box takes weight(1f).
    var isFullscreen by remember { mutableStateOf(false) }

    // Falls back to an empty string when the list is still empty, the index is past the end or the
    // item has no URL, and the video area then shows nothing or a spinner.
    val videoUrl = videoList.getOrNull(activeCatalog)?.videoUrl.orEmpty()
    // The description always comes from the first item, whichever row is playing.
    val cdescription = videoList.getOrNull(0)?.cdescription.orEmpty()

    // 滚动到底部加载下一页
    val layoutInfo = listState.layoutInfo.visibleItemsInfo
    // Reading visibleItemsInfo during composition recomposes on scroll, and a new list as the key
    // restarts this effect each time the visible rows change.
    LaunchedEffect(layoutInfo) {
        // Quits when nothing is visible, for example before the catalog list has laid out.
        val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
        // Fetches once the last visible index is within three of the end: with 10 items, index 7
        // or higher triggers. The loading footer row also has an index, so it can count as well.
        if (videoList.isNotEmpty() && lastIndex >= videoList.size - 3) {
            viewModel.fetchList()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {

        // ── 顶栏（非全屏时显示）──
        if (!isFullscreen) {
            // The back arrow sits at the start and the title is centred, both aligned inside one
            // Box instead of a Row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 16.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.CenterStart)
                        .clickable { onBack() },
                    tint = Color(0xFF333333)
                )
                Text(
                    text = "教学资料",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // ── 视频区域 ──
        Box(
            modifier = if (isFullscreen)
                Modifier.fillMaxWidth().weight(1f).background(Color.Black)
            else
                Modifier.fillMaxWidth().height(220.dp).background(Color.Black)
        ) {
            // A player is shown only for a non-empty URL, and a spinner only when there is no URL
            // and loading is in progress.
            if (videoUrl.isNotEmpty()) {
                // key(videoUrl) drops the old player composable and builds a new one, so
                // AndroidView's factory runs again and binds the new ExoPlayer. Without it, the
                // PlayerView made once would stay attached to the released player.
                key(videoUrl) {
                    StudyVideoPlayer(
                        videoUrl = videoUrl,
                        onFullscreenChange = { isFullscreen = it }
                    )
                }
            } else if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = StudyBlue
                )
            }
        }

        // ── 非全屏：Tab + 内容 ──
        if (!isFullscreen) {
            // Tab
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(vertical = 4.dp)
            ) {
                // The tab's position in this list is the value stored in selectedTab, so 0 is the
                // description tab and 1 is the catalog tab.
                listOf("简介", "目录").forEachIndexed { i, tab ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { selectedTab = i }
                            .padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            tab,
                            color = if (selectedTab == i) StudyBlue else Color(0xFF666666),
                            fontSize = 16.sp,
                            fontWeight = if (selectedTab == i) FontWeight.Bold else FontWeight.Normal
                        )
                        // The short underline is drawn only under the selected tab.
                        if (selectedTab == i) {
                            Spacer(Modifier.height(4.dp))
                            Box(
                                modifier = Modifier
                                    .width(30.dp)
                                    .height(2.dp)
                                    .background(StudyBlue)
                            )
                        }
                    }
                }
            }

            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF0F0F0))

            // Only the catalog list uses listState, so the scroll-to-load effect reacts to
            // scrolling on that tab only.
            if (selectedTab == 0) {
                // ── 简介 ──
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(vertical = 16.dp)
                ) {
                    item {
                        Text(
                            text = cdescription,
                            color = Color(0xFF333333),
                            fontSize = 14.sp,
                            lineHeight = 22.sp
                        )
                    }
                }
            } else {
                // ── 目录 ──
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Each row's position in videoList is the index written to activeCatalog on
                    // click.
                    itemsIndexed(videoList) { index, item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { activeCatalog = index }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Picks one of two icons, depending on whether this row is the one
                            // playing.
                            AsyncImage(
                                model = if (activeCatalog == index)
                                    "https://cdn.example/buy/study_1.png"
                                else
                                    "https://cdn.example/buy/study_2.png",
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                contentScale = ContentScale.Fit
                            )
                            Spacer(Modifier.width(12.dp))
                            // A null title shows as an empty row label.
                            Text(
                                text = item.title ?: "",
                                color = if (activeCatalog == index) StudyBlue else Color(0xFF333333),
                                fontSize = 16.sp,
                                fontWeight = if (activeCatalog == index) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            thickness = 0.5.dp,
                            color = Color(0xFFF5F5F5)
                        )
                    }

                    // The footer spinner is an extra list item after the videos, shown while a
                    // page is loading.
                    if (isLoading) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(color = StudyBlue, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plays one URL in a media3 PlayerView with only the play, seek and fullscreen controls left, and
 * turns the fullscreen button into orientation and system bar changes on the host Activity.
 */
@Composable
fun StudyVideoPlayer(
    videoUrl: String,
    onFullscreenChange: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // Null when the composition context is not an Activity itself, and every orientation and
    // window call below is then skipped.
    val activity = context as? Activity

    // key videoUrl：URL 变化时重建
    val player = remember(videoUrl) {
        // Built once per URL and prepared with playWhenReady set, so playback starts as soon as
        // the media is ready, and plays once because repeat is off.
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
            prepare()
        }
    }

    // Keyed like the remembered player, so disposal pairs with the ExoPlayer built for the same
    // URL.
    DisposableEffect(videoUrl) {
        onDispose {
            // 尝试恢复竖屏
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Brings back the status and navigation bars in case the player left while fullscreen
            // had hidden them.
            activity?.window?.let { window ->
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
            // Released last so that each URL's ExoPlayer is freed when the URL changes or the
            // screen goes away.
            player.release()
        }
    }

    // The factory runs once per composable instance, so the player and the callbacks are bound
    // here a single time.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The controller stays on and shows by itself, with next, previous, fast-forward,
                // rewind and shuffle buttons hidden just below.
                useController = true
                controllerAutoShow = true
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                this.player = player
                setShowNextButton(false)
                setShowPreviousButton(false)
                setShowFastForwardButton(false)
                setShowRewindButton(false)
                setShowShuffleButton(false)
                // PlayerView passes in the fullscreen state it is switching to. The screen is told
                // first, then the orientation and system bars are set to match.
                setFullscreenButtonClickListener { isFullScreen ->
                    onFullscreenChange(isFullScreen)
                    // Landscape is forced for fullscreen and portrait on exit, which overrides any
                    // orientation the Activity had before.
                    activity?.requestedOrientation = if (isFullScreen)
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    activity?.window?.let { window ->
                        val insetsCtrl = WindowInsetsControllerCompat(window, window.decorView)
                        if (isFullScreen) {
                            insetsCtrl.hide(WindowInsetsCompat.Type.systemBars())
                            // With the bars hidden, a swipe shows them for a short time without
                            // leaving fullscreen.
                            insetsCtrl.systemBarsBehavior =
                                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        } else {
                            insetsCtrl.show(WindowInsetsCompat.Type.systemBars())
                        }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
