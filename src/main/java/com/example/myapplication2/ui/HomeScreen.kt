/*
 * Renders the home feed and picks one of four tabs from the view model's moduleType: a vertical
 * pager of short videos, a vertical pager of dramas, a study screen and a featured screen. A top
 * tab row floats over the active tab, and a bottom comment sheet can open over everything.
 * HomeScreen collects the view model's flows and keeps the local UI state: the selected item, the
 * dialog flags, the drafts and the keyboard height. It passes this state down to VideoItem or
 * DramaItem, which each host an ExoPlayer-backed VideoPlayerItem, and to CommentDialogContent.
 * Selecting an item, or review mode, replaces the whole screen before the feed is composed. The
 * file ends with small helpers that read or write MutableState values, reset sheet flags or
 * forward to view-model calls.
 */
package com.example.myapplication2.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.rememberUpdatedState
import coil.compose.AsyncImage
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accent color for the selected top tab and for the send and cancel labels in the comment input
 * row.
 */
private val HomeOrangeColor = Color(0xFFFF6404)

/**
 * The callbacks tell the host when a full-screen sub page opens or closes. onGoWelfare is handed
 * unchanged to FeaturedScreen.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel = viewModel(),
    onEnterCollection: () -> Unit = {},
    onExitCollection: () -> Unit = {},
    onGoWelfare: () -> Unit = {}
) {
    // ===================================================================================
    // 1. 所有的 State 定义区域
    // ===================================================================================

    // 业务与数据相关 State 收集
    val moduleType by viewModel.moduleType.collectAsState()
    val videoList by viewModel.videoList.collectAsState()
    val commentList by viewModel.commentList.collectAsState()
    val commentTotal by viewModel.commentTotal.collectAsState()
    val dramaList by viewModel.dramaList.collectAsState()
    val dramaCommentList by viewModel.dramaCommentList.collectAsState()
    val dramaCommentTotal by viewModel.dramaCommentTotal.collectAsState()
    // Review mode comes from the global ReviewModeManager rather than the view model. When it is
    // true, the whole feed is replaced by FeaturedScreen further down.
    val isReviewMode by ReviewModeManager.isReviewMode.collectAsState()

    // A non-null value switches the entire screen to CollectionScreen. It is set from a video
    // page's collection row and cleared by that screen's exit callback.
    var selectedVideo by remember { mutableStateOf<VideoModel?>(null) }
    // Same role as selectedVideo, but for a drama page; it leads to DramaCollectionScreen.
    var selectedDramaVideo by remember { mutableStateOf<VideoModel?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // UI 相关单一状态
    var showPlayer by remember { mutableStateOf(true) }

    // 短视频评论相关状态
    var showDialog by remember { mutableStateOf(false) }
    // The pager page whose comments the short-video sheet shows and posts to. onCommentClick
    // records it when the sheet opens.
    var commentVideoIndex by remember { mutableStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var showCommentInput by remember { mutableStateOf(false) }
    // The list state is remembered here rather than inside the dialog, so the comment list keeps
    // its scroll position across closing and reopening the sheet.
    val listState = rememberLazyListState()
    // Attached to the sheet's TextField and handed to the focus request that runs when the input
    // row appears.
    val commentFocusRequester = remember { FocusRequester() }

    // 短剧评论相关状态
    var showDramaDialog by remember { mutableStateOf(false) }
    // The drama sheet keeps its own index, draft, input flag, scroll state and focus requester, so
    // the two sheets never share a draft or a scroll position.
    var dramaCommentIndex by remember { mutableStateOf(0) }
    var dramaCommentText by remember { mutableStateOf("") }
    var showDramaCommentInput by remember { mutableStateOf(false) }
    val dramaListState = rememberLazyListState()
    val dramaCommentFocusRequester = remember { FocusRequester() }

    // ===================================================================================
    // 2. 特殊拦截（合集页与审核模式）
    // ===================================================================================

    // 被点击的单个视频，显示合集页
    if (selectedVideo != null) {
        // CollectionScreen gets the video's cid (an empty string when null), its id, and an exit
        // lambda that first notifies the host and then clears the selection, which brings the feed
        // back on the next recomposition.
        CollectionScreen(
            selectedVideo!!.cid.orEmpty(),
            selectedVideo!!.id,
            { onExitCollection(); selectedVideo = null }
        )
        // Because of this early return, everything composed below leaves composition while the
        // collection is shown: keyboard tracking, the pagers and their page positions. These are
        // created anew when the selection is cleared.
        return
    }

    // 被点击的单个短剧，显示短剧合集页
    if (selectedDramaVideo != null) {
        DramaCollectionScreen(
            selectedDramaVideo!!.cid.orEmpty(),
            selectedDramaVideo!!.id,
            { onExitCollection(); selectedDramaVideo = null }
        )
        return
    }

    val view = LocalView.current
    val density = LocalDensity.current
    // The soft keyboard height in dp, written by the layout listener below. The comment sheet is
    // offset upward by this amount.
    var keyboardHeight by remember { mutableStateOf(0.dp) }

    // 跟踪软键盘高度
    DisposableEffect(view) {
        // Runs on every global layout pass. It takes the window's visible frame and subtracts its
        // bottom from the root view height. For example, a root of 2400 px with a visible bottom
        // of 1600 px gives 800 px, about 291 dp at density 2.75.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val keypadHeight = view.rootView.height - rect.bottom
            // Negative differences are clamped to 0 so the sheet is never pushed downward.
            keyboardHeight = with(density) { keypadHeight.coerceAtLeast(0).toDp() }
        }
        // Registering inside a DisposableEffect keyed on the view removes the listener when
        // HomeScreen leaves composition or the view changes. Without that, a stale listener would
        // keep writing to forgotten state.
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    // 审核模式下只显示精选页
    if (isReviewMode) {
        // Review mode shows only the featured screen, passed positionally with a trailing true.
        // Entering a sub page hides the tab row and leaving it shows the row again, the same as in
        // the normal featured tab.
        FeaturedScreen(
            viewModel,
            { onEnterCollection(); showPlayer = false },
            { onExitCollection(); showPlayer = true },
            onGoWelfare,
            true
        )
        return
    }

    // ===================================================================================
    // 3. 主页视图级结构
    // ===================================================================================

    // 短视频、短剧页用黑色背景，其余用白色
    val isTop = moduleType == 0 || moduleType == 1
    val scaffoldColor = if (isTop) Color.Black else Color.White

    Box(
        modifier = Modifier.fillMaxSize().background(scaffoldColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Values 0, 1 and 2 pick their tabs; every other moduleType value falls through to the
        // featured tab.
        if (moduleType == 0) {
            // Tab 1: 短视频
            val pageState = rememberPagerState(pageCount = { videoList.size })
            // Keyed on the current page, so this runs once per page change. It fetches more once
            // the user reaches one of the last two pages: with 10 videos, landing on page 8 or 9
            // triggers it. An empty list never fetches here.
            LaunchedEffect(pageState.currentPage) {
                if (videoList.isNotEmpty() && pageState.currentPage >= videoList.size - 2) {
                    viewModel.fetchShortVideoLists()
                }
            }
            // Each page composes its own VideoItem and so its own player. The comment click
            // records this page, opens the sheet, and starts it with the input hidden and the
            // draft empty.
            VerticalPager(state = pageState, modifier = Modifier.fillMaxSize()) { page ->
                VideoItem(
                    pagerState = pageState,
                    page = page,
                    videos = videoList,
                    viewModel = viewModel,
                    scope = scope,
                    context = context,
                    onCommentClick = {
                        commentVideoIndex = page
                        showDialog = true
                        showCommentInput = false
                        commentText = ""
                    },
                    onCollectionClick = { video ->
                        onEnterCollection()
                        selectedVideo = video
                    }
                )
            }
        } else if (moduleType == 1) {
            // Tab 2: 短剧
            LaunchedEffect(Unit) {
                // Runs each time the drama tab enters composition, before the empty check below
                // decides between the spinner and the pager.
                viewModel.onDramaPageReady()
            }
            // The pager state is remembered ahead of the empty check, so the same state object
            // serves the pager once items arrive.
            val dramaPageState = rememberPagerState(pageCount = { dramaList.size })
            LaunchedEffect(dramaPageState.currentPage) {
                // Same near-end rule as the video pager: reaching one of the last two drama pages
                // asks for more.
                if (dramaList.isNotEmpty() && dramaPageState.currentPage >= dramaList.size - 2) {
                    viewModel.fetchShortDramaLists()
                }
            }
            // While the drama list is empty, a white spinner is shown instead of a pager with zero
            // pages.
            if (dramaList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
            } else {
                // Drama pages mirror the video pages but open the drama comment sheet and
                // DramaCollectionScreen.
                VerticalPager(state = dramaPageState, modifier = Modifier.fillMaxSize()) { page ->
                    DramaItem(
                        pagerState = dramaPageState,
                        page = page,
                        dramas = dramaList,
                        viewModel = viewModel,
                        scope = scope,
                        context = context,
                        onCommentClick = {
                            dramaCommentIndex = page
                            showDramaDialog = true
                            showDramaCommentInput = false
                            dramaCommentText = ""
                        },
                        onCollectionClick = { drama ->
                            onEnterCollection()
                            selectedDramaVideo = drama
                        }
                    )
                }
            }
        } else if (moduleType == 2) {
            // Tab 3: 学习
            StudyScreen(
                onEnterCollection = { onEnterCollection(); showPlayer = false },
                onExitCollection = { onExitCollection(); showPlayer = true }
            )
        } else {
            // Tab 4: 精选
            Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart){
                // The normal featured tab uses named arguments and wraps the screen in a white
                // full-size box.
                FeaturedScreen(
                        onEnterSubPage = { onEnterCollection(); showPlayer = false },
                        onExitSubPage = { onExitCollection(); showPlayer = true },
                        onGoWelfare = onGoWelfare
                    )
            }
        }

        // ===================================================================================
        // 4. 顶部悬浮 Tab 栏
        // ===================================================================================
        if (showPlayer) {
            // Composed after the tab content inside the same Box, so the row draws on top of it.
            // statusBarsPadding keeps it below the status bar.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // The four calls below resolve to this local function rather than to the
                    // file-level TopTab, which has a different parameter list.
                    @Composable
                    fun TopTab(title: String, index: Int) {
                        // The selected tab is orange and the others gray. A tap asks the view
                        // model to switch moduleType, which recomposes the branch above.
                        Text(
                            text = title,
                            color = if (moduleType == index) HomeOrangeColor else Color.Gray,
                            modifier = Modifier.clickable { viewModel.changeModuleType(index) }
                        )
                    }
                    // The indices 0 to 3 match the moduleType branches: short video, drama, study,
                    // featured.
                    TopTab("短视频", 0); TopTab("短剧", 1); TopTab("学习", 2); TopTab("精选", 3)
                }
            }
        }
    }

    // ===================================================================================
    // 5. 评论弹窗
    // ===================================================================================

    if (showDramaDialog) {
        // usePlatformDefaultWidth = false lets the sheet span the full width. With
        // decorFitsSystemWindows = false the dialog window is not resized for the keyboard, which
        // is why the sheet lifts itself by keyboardHeight. Back or outside dismissal also clears
        // the draft and hides the input.
        Dialog(
            onDismissRequest = {
                showDramaDialog = false
                showDramaCommentInput = false
                dramaCommentText = ""
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // The drama sheet passes isDrama = true, so sending goes to the drama comment endpoint
            // for the drama at dramaCommentIndex.
            CommentDialogContent(
                onDismiss = { showDramaDialog = false },
                showInput = showDramaCommentInput,
                onShowInputChange = { showDramaCommentInput = it },
                inputText = dramaCommentText,
                onInputTextChange = { dramaCommentText = it },
                keyboardHeight = keyboardHeight,
                listState = dramaListState,
                comments = dramaCommentList,
                commentTotal = dramaCommentTotal,
                focusRequester = dramaCommentFocusRequester,
                videos = dramaList,
                viewModel = viewModel,
                videoIndex = dramaCommentIndex,
                isDrama = true
            )
        }
    }

    // The short-video sheet. Its flag is independent of the drama sheet's flag.
    if (showDialog) {
        Dialog(
            onDismissRequest = {
                showDialog = false
                showCommentInput = false
                commentText = ""
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // isDrama is left at its default false, so send posts through sendComment for the
            // video at commentVideoIndex.
            CommentDialogContent(
                onDismiss = { showDialog = false },
                showInput = showCommentInput,
                onShowInputChange = { showCommentInput = it },
                inputText = commentText,
                onInputTextChange = { commentText = it },
                keyboardHeight = keyboardHeight,
                listState = listState,
                comments = commentList,
                commentTotal = commentTotal,
                focusRequester = commentFocusRequester,
                videos = videoList,
                viewModel = viewModel,
                videoIndex = commentVideoIndex
            )
        }
    }
}

/**
 * One page of the short-video pager: the player, the avatar, like, comment and share column, the
 * title and the row that opens the video's collection.
 */
@Composable
fun VideoItem(
    pagerState: PagerState,
    page: Int,
    videos: List<VideoModel>,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    onCommentClick: () -> Unit,
    onCollectionClick: (VideoModel) -> Unit
) {
    // The page must be a valid index into videos. The pager's page count is taken from the same
    // list, which keeps it in range.
    val video = videos[page]
    // Only the pager's current page gets isPlaying = true. Neighbouring pages the pager keeps
    // composed stay paused.
    val isCurrentPage = pagerState.currentPage == page

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        if (video.videoUrl != null) {
            // The watch log is saved when this page's first loop completes. The player resets that
            // flag when the page stops being current, so returning to the page can log again.
            VideoPlayerItem(video.videoUrl, isCurrentPage) {
                viewModel.saveShortVideoWatchLog(video.id)
            }
        } else {
            Text("无视频资源", color = Color.White)
        }

        // Right-hand action bar: avatar, like, comment, share
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 50.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The gray background is drawn before the clip, giving a gray circle behind the avatar
            // while it loads or when there is none.
            AsyncImage(
                model = video.uavatar,
                contentDescription = "Avatar",
                modifier = Modifier
                    .size(48.dp)
                    .background(Color.Gray, CircleShape)
                    .clip(CircleShape)
            )

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The liked icon is chosen only when isLike equals 1. A tap toggles the like by
                // page index, so the view model updates the item at that position.
                AsyncImage(
                    model = if (video.isLike == 1) "https://cdn.shortvideo.example/buy/home_4.png"
                    else "https://cdn.shortvideo.example/buy/home_1.png",
                    contentDescription = "Like",
                    modifier = Modifier
                        .size(32.dp)
                        .clickable { viewModel.toggleLike(page) }
                )
                Text(
                    video.likeNum.toString(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }

            Column(
                modifier = Modifier.clickable {
                    // The comments are requested before the sheet opens, so the list can fill
                    // while the sheet appears.
                    viewModel.loadComments(video.id, true)
                    // The screen records the page and opens the sheet with no draft.
                    onCommentClick()
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AsyncImage(
                    model = "https://cdn.shortvideo.example/buy/home_2.png",
                    contentDescription = "Comment",
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    video.commentNum.toString(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }

            Column(
                modifier = Modifier.clickable {
                    // The share runs in a coroutine tied to this composable, so it is dropped
                    // if HomeScreen leaves composition first.
                    shareVideo(scope, context)
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AsyncImage(
                    model = "https://cdn.shortvideo.example/buy/home_3.png",
                    contentDescription = "Share",
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    "分享",
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }

        // Bottom area: title and the episode list entry
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
        ) {
            // Falls back to a placeholder text when the title is null.
            Text(
                video.title ?: "无标题",
                modifier = Modifier.padding(start = 16.dp, bottom = 12.dp),
                color = Color.White,
                fontSize = 16.sp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF222222))
                    .clickable {
                        // The whole model is handed up. HomeScreen stores it as selectedVideo,
                        // which replaces the feed with CollectionScreen.
                        onCollectionClick(video)
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = "https://cdn.shortvideo.example/buy/home_6.png",
                    contentDescription = "Episodes",
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                // Prefers cname and falls back to the title inside the book-title brackets.
                Text(
                    "点击查看选集《${video.cname ?: video.title}》",
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * One page of the drama pager: the player, the like, comment and share column, the title and the
 * row that opens the drama's collection.
 */
@Composable
fun DramaItem(
    pagerState: PagerState,
    page: Int,
    dramas: List<VideoModel>,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    context: Context,
    onCommentClick: () -> Unit,
    onCollectionClick: (VideoModel) -> Unit
) {
    // Like VideoItem, the page must index into dramas, whose size is also the pager's page count.
    val video = dramas[page]
    val isCurrentPage = pagerState.currentPage == page
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        if (video.videoUrl != null) {
            // Same player as the video pages. The first-loop callback saves a drama watch log
            // through saveWatchLog instead of the short-video log.
            VideoPlayerItem(
                videoUrl = video.videoUrl,
                isPlaying = isCurrentPage,
                onFirstPlayEnd = { saveWatchLog(viewModel, video) }
            )
        } else {
            Text("无视频资源", color = Color.White)
        }

        // --- 侧边工具栏 (右侧) ---
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 50.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 点赞
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The liked icon is used only when isLike equals 1, the same rule as the video
                // page.
                val likeUrl = if (video.isLike == 1) "https://cdn.example/buy/home_4.png" else "https://cdn.example/buy/home_1.png"
                // The page index is passed, not the model, so toggleLike resolves the
                // item by position in the current list.
                AsyncImage(model = likeUrl, contentDescription = "Like", modifier = Modifier.size(32.dp).clickable { toggleLike(viewModel, page) })
                Text("${video.likeNum}", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // 评论
            Column(
                modifier = Modifier.clickable { viewModel.loadDramaComments(video.id, true); onCommentClick() },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AsyncImage(model = "https://cdn.example/buy/home_2.png", contentDescription = "Comment", modifier = Modifier.size(32.dp))
                Text("${video.commentNum}", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // 分享
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable { shareVideo(scope, context) }) {
                AsyncImage(model = "https://cdn.example/buy/home_3.png", contentDescription = "Share", modifier = Modifier.size(32.dp))
                Text("分享", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // --- 底部信息栏 (左下) ---
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
        ) {
            Text(
                text = video.title ?: "无标题",
                color = Color.White,
                fontSize = 16.sp,
                modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
            )
            // Passes the drama model up; HomeScreen stores it as selectedDramaVideo and shows
            // DramaCollectionScreen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF222222))
                    .clickable { onCollectionClick(video) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(model = "https://cdn.example/buy/home_6.png", contentDescription = "Episodes", modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "点击查看选集《${video.cname ?: video.title}》", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

// Builds the comment sheet: its dimmed backdrop, the title row with count and close
// control, the comment list or empty state, and the reply input row.
// The sheet sends to the short-video or (isDrama) the drama comment endpoint for the video at
// videoIndex; the draft is cleared and the input hidden only when the comment was sent.
@Composable
fun CommentDialogContent(
    onDismiss: () -> Unit,
    showInput: Boolean,
    onShowInputChange: (Boolean) -> Unit,
    inputText: String,
    onInputTextChange: (String) -> Unit,
    keyboardHeight: Dp,
    listState: LazyListState,
    comments: List<CommentModel>,
    commentTotal: Int,
    focusRequester: FocusRequester,
    videos: List<VideoModel>,
    viewModel: HomeViewModel,
    videoIndex: Int,
    isDrama: Boolean = false
) {
    // Wraps the list in a State whose value is refreshed on every recomposition. buildCommentList
    // reads the latest list through it.
    val commentsState = rememberUpdatedState(comments)
    // getOrNull makes send do nothing when videoIndex is outside the current list. The failure
    // callback is empty, so a failed send keeps the draft and the open input. inputText is the
    // value captured at this composition.
    val send = {
        videos.getOrNull(videoIndex)?.let { video ->
            val onSent = { onInputTextChange(""); onShowInputChange(false) }
            if (isDrama) viewModel.sendDramaComment(video.id, videoIndex, inputText, onSent, {})
            else viewModel.sendComment(video.id, videoIndex, inputText, onSent, {})
        }
    }
    // The sheet has a fixed height in dp and does not grow with its content.
    val sheetHeight = 480
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // 背景遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable {
                    // A tap on the dimmed area closes the sheet, hides the input and drops the
                    // draft, the same as the close mark.
                    onDismiss(); onShowInputChange(false); onInputTextChange("")
                }
        )
        // 评论 sheet 主体
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(sheetHeight.dp)
                .offset(y = -keyboardHeight)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
                .background(
                    color = Color(0xFFF3F3F5),
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
        ) {
            // 标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // The header shows commentTotal as reported with the comments, not the number of
                // comments loaded into the list.
                Text(
                    text = "${commentTotal}条评论",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable {
                            onDismiss(); onShowInputChange(false); onInputTextChange("")
                        },
                    color = Color(0xFF999999),
                    fontSize = 20.sp
                )
            }

            // 评论列表或空态
            if (comments.isNotEmpty()) {
                // weight(1f) gives the list whatever height the title and input rows leave inside
                // the fixed-height sheet.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // this is the LazyListScope, so buildCommentList adds the items straight into
                    // this LazyColumn.
                    buildCommentList(commentsState)
                }
            } else {
                // 空态
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AsyncImage(
                        model = "https://assets.example/buy/pl.png",
                        contentDescription = "暂无评论",
                        modifier = Modifier.size(50.dp)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "这是一片荆草地，点击评论",
                        color = Color(0xFF979797),
                        fontSize = 14.sp
                    )
                }
            }

            // 底部评论输入区
            if (showInput) {
                // The expanded input row replaces the prompt bar while showInput is true.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A single-line field with the Send IME action. The keyboard's send key calls
                    // the same send() as the trailing label.
                    TextField(
                        value = inputText,
                        onValueChange = {
                            onInputTextChange(it)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        singleLine = true,
                        placeholder = {
                            Text(
                                "说点什么",
                                color = Color(0xFF999999),
                                fontSize = 15.sp
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Send
                        ),
                        keyboardActions = KeyboardActions(
                            onSend = {
                                send()
                            }
                        ),
                        shape = RoundedCornerShape(21.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF3F3F5),
                            unfocusedContainerColor = Color(0xFFF3F3F5),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // The trailing button follows the text. With any text it sends, with none it
                    // cancels, so this button never sends empty text. The
                    // keyboard Send action has no such check.
                    if (inputText.isNotEmpty()) {
                        Text(
                            text = "发送",
                            modifier = Modifier.clickable {
                                send()
                            },
                            color = HomeOrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        Text(
                            text = "取消",
                            modifier = Modifier.clickable {
                                onShowInputChange(false); onInputTextChange("")
                            },
                            color = HomeOrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // Inside the showInput branch, so it runs each time the input row enters
                // composition, that is, each time the input opens. It passes the requester already
                // attached to the TextField above.
                LaunchedEffect(Unit) { requestCommentInputFocus(focusRequester) }
            } else {
                // The collapsed prompt. Tapping it only sets showInput, and the row above then
                // takes its place. navigationBarsPadding keeps it clear of the navigation bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .clickable { onShowInputChange(true) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "快点发表评论，结交更多新朋友哟！",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF3F3F5), RoundedCornerShape(21.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color(0xFF979797),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * Reads the State once, emits one lazy item per comment, and renders each item through
 * HomeScreenCommentItemContent. That call gets the snapshot list and the State, and what it
 * returns is invoked with the item scope and the index.
 */
fun LazyListScope.buildCommentList(comments: State<List<CommentModel>>) { val list = comments.value; itemsIndexed(list) { index, _ ->
            HomeScreenCommentItemContent(list, comments)(this, index)
        } }

/**
 * Suppresses the lint check on using Media3 APIs marked unstable without opting in.
 */
@SuppressLint("UnsafeOptInUsageError")
@Composable
fun VideoPlayerItem(
    videoUrl: String,
    isPlaying: Boolean,
    onFirstPlayEnd: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Toggled by a tap on the player view. It is combined with isPlaying to decide playback, and
    // it also drives the play icon and the paused layout.
    val isUserPaused = remember { mutableStateOf(false) }
    // Shared with the player listener so onFirstPlayEnd fires once per stay on this page. It is
    // reset below when the page stops being current.
    val firstPlayEnded = remember { mutableStateOf(false) }

    // Built once and remembered for this item. REPEAT_MODE_ONE loops the single media item.
    // prepare() starts loading right away, so pages that are not current also buffer, paused.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
        }
    }

    // Listen for first play end (only fire once per resource) - no stopping
    // The looping player never reaches STATE_ENDED; the loop's automatic transition marks the end.
    DisposableEffect(player) {
        createPlayerListenerEffect(player, { onFirstPlayEnd?.invoke() }, firstPlayEnded)
    }

    // Reset user pause and first play ended when this video stops being current
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            isUserPaused.value = false
            firstPlayEnded.value = false
        }
    }

    // Only play if this is the active page and user hasn't paused
    val shouldPlay = isPlaying && !isUserPaused.value
    // Keyed on shouldPlay, so play or pause is called only when the decision changes. It also runs
    // on first composition, which pauses a freshly prepared page that is not current.
    LaunchedEffect(shouldPlay) {
        if (shouldPlay) {
            player.play()
        } else {
            player.pause()
        }
    }

    // Overlay visibility
    val controlsVisible = remember { mutableStateOf(false) }
    // Position, duration and buffered position are snapshots taken in the touch handler on each
    // tap. They do not update while the video plays.
    val position = remember { mutableStateOf(0L) }
    val duration = remember { mutableStateOf(0L) }
    val bufferedPosition = remember { mutableStateOf(0L) }

    // Video height state
    val videoHeight = remember { mutableStateOf(0f) }
    // Screen width in pixels from the display metrics. It is the basis for both the 16:9 height
    // and the first-frame height.
    val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()

    // Clean up on dispose
    DisposableEffect(Unit) {
        onDispose {
            player.stop()
            player.clearMediaItems()
            player.release()
        }
    }

    // Formats milliseconds as mm:ss
    fun formatTime(ms: Long): String {
        val sec = (ms / 1000) % 60
        val min = (ms / 1000) / 60
        return "%02d:%02d".format(min, sec)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The factory runs once per AndroidView. It wires the remembered player into a PlayerView
        // without its built-in controller.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT)
                    useController = false
                    // Set fixed 16:9 height by default, will update on first frame
                    val fixedHeight = (screenWidth * 9f / 16f).toInt()
                    // The second assignment replaces the first with a 16:9 height. With
                    // screenWidth 1080 px that is 1080 × 9 / 16 = 607 px.
                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, fixedHeight)
                    setBackgroundColor(android.graphics.Color.BLACK)
                    
                    // Tap toggles the user pause and shows the time overlay
                    setOnTouchListener { v, event ->
                        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                            isUserPaused.value = !isUserPaused.value
                            controlsVisible.value = true
                            position.value = player.currentPosition
                            // ExoPlayer reports C.TIME_UNSET, a negative value, while the duration
                            // is unknown. Clamping it to 0 makes the overlay show 00:00 instead of
                            // a negative time.
                            duration.value = player.duration.coerceAtLeast(0L)
                            bufferedPosition.value = player.bufferedPosition
                            // While paused, the view goes back to the 16:9 height and a black
                            // background, undoing any first-frame resize.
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
                    // This listener is added straight to the player and is separate from the one
                    // registered through createPlayerListenerEffect.
                    player.addListener(object : Player.Listener {
                        override fun onRenderedFirstFrame() {
                            // The height follows the video's aspect ratio at full screen width.
                            // With screenWidth 1080 px and a 720×1280 video, the ratio is 0.5625
                            // and the height is 1920 px. A zero width or height skips the resize,
                            // and so does a user pause.
                            val videoSize = player.videoSize
                            if (videoSize.width > 0 && videoSize.height > 0) {
                                val aspectRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
                                // Only resize if not paused (i.e., after first frame and not paused)
                                if (!isUserPaused.value) {
                                    val newHeight = (screenWidth / aspectRatio).toInt()
                                    videoHeight.value = newHeight.toFloat()
                                    layoutParams = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, newHeight)
                                    setBackgroundColor(Color.Transparent.hashCode())
                                }
                            }
                        }
                        override fun onPlaybackStateChanged(state: Int) {
                            // Once the player is ready, or starts playing, and the user has not
                            // paused, the view's background is made transparent.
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
            // Shows the position and duration captured at the last tap. Within this function the
            // overlay is only ever switched on.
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

// Click and state-change callbacks used by the home screen and the tab row composable.
@Composable
private fun TopTab(
    viewModel: HomeViewModel, 
    currentModuleType: State<Int>,
    tabName: String, 
    moduleId: Int
) {
    // The tab counts as selected when the current module type equals this tab's moduleId.
    val selected = currentModuleType.value == moduleId
    // Module types 0 and 1 use a dark background, so the tabs are drawn light there
    val textColor = when {
        currentModuleType.value == 0 || currentModuleType.value == 1 -> {
            if (selected) Color.White else Color.LightGray
        }
        else -> {
            if (selected) Color.Black else Color.Gray
        }
    }
    
    Column(
        modifier = Modifier
            .clickable { viewModel.changeModuleType(moduleId) }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The selected tab is drawn larger and bold.
        Text(
            text = tabName, 
            color = textColor, 
            fontSize = if(selected) 18.sp else 16.sp,
            fontWeight = if(selected) FontWeight.Bold else FontWeight.Normal
        )
        // Only the selected tab gets a 20 by 2 dp underline below a 4 dp gap, in white over the
        // dark tabs and black otherwise.
        if (selected) {
            Spacer(modifier = Modifier.height(4.dp))
            val underlineColor = when {
                currentModuleType.value == 0 || currentModuleType.value == 1 -> Color.White
                else -> Color.Black
            }
            Box(
                modifier = Modifier
                    .width(20.dp)
                    .height(2.dp)
                    .background(underlineColor)
            )
        }
    }
}

/**
 * Closes the episode sheet, hides the comment input and drops the draft, all in one call.
 */
private fun resetSheetState(
    showEpisodeSheet: MutableState<Boolean>,
    showCommentInput: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    showEpisodeSheet.value = false
    showCommentInput.value = false
    commentText.value = ""
}

/**
 * Stores the video first, then calls scrollToTop.
 */
fun selectVideo(
    video: VideoModel,
    scrollToTop: () -> Unit,
    currentVideo: MutableState<VideoModel?>
) {
    currentVideo.value = video
    scrollToTop()
}

/**
 * Scrolls first, then sets the sheet flag to true.
 */
fun showSheet(showEpisodeSheet: MutableState<Boolean>, scrollToTop: () -> Unit) {
    scrollToTop()
    showEpisodeSheet.value = true
}

/**
 * Scrolls first, then sets the sheet flag to false.
 */
fun dismissSheet(scrollToTop: () -> Unit, showEpisodeSheet: MutableState<Boolean>) {
    scrollToTop()
    showEpisodeSheet.value = false
}

/**
 * Scrolls first, then opens the share panel flag.
 */
fun showPanel(scrollToTop: () -> Unit, showSharePanel: MutableState<Boolean>) {
    scrollToTop()
    showSharePanel.value = true
}

/**
 * Scrolls first, then closes the share panel flag.
 */
fun dismissPanel(scrollToTop: () -> Unit, showSharePanel: MutableState<Boolean>) {
    scrollToTop()
    showSharePanel.value = false
}

/**
 * Used by DramaItem's first-loop callback; it records a drama watch log by the model's id.
 */
fun saveWatchLog(viewModel: HomeViewModel, video: VideoModel) {
    viewModel.saveShortDramaWatchLog(video.id)
}

/**
 * Used by DramaItem's like icon. The drama like is toggled by list position, not by id.
 */
fun toggleLike(viewModel: HomeViewModel, index: Int) {
    viewModel.toggleDramaLike(index)
}

/**
 * Records the chosen episode index, reloads that drama's comments, shows the sheet, and starts it
 * with the input hidden and the draft empty.
 */
fun selectEpisode(
    index: Int,
    viewModel: HomeViewModel,
    video: VideoModel,
    mutableEpisodeIndex: MutableState<Int>,
    showEpisodeSheet: MutableState<Boolean>,
    showCommentInput: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    mutableEpisodeIndex.value = index
    viewModel.loadDramaComments(video.id, true)
    showEpisodeSheet.value = true
    showCommentInput.value = false
    commentText.value = ""
}

private fun noAction() {
}

private fun noActionTwo() {
}

private fun noActionThree() {
}

/**
 * This group of accessors only reads or writes the given state. Writes go through the state
 * object, so composables that read it recompose.
 */
private fun getSelectedVideo(state: MutableState<VideoModel?>): VideoModel? {
    return state.value
}

private fun getSelectedDramaVideo(state: MutableState<VideoModel?>): VideoModel? {
    return state.value
}

private fun getShowScreen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowScreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsCameraMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsCameraMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getActivationKey(state: MutableState<Int>): Int {
    return state.value
}

private fun setActivationKey(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getVideoUrl(state: MutableState<String?>): String? {
    return state.value
}

private fun getPageZoomValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPageZoomValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCondition(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCondition(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getMyText(state: MutableState<String>): String {
    return state.value
}

private fun getEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getImeBottom(state: MutableState<Dp>): Dp {
    return state.value
}

private fun setImeBottom(state: MutableState<Dp>, value: Dp) {
    state.value = value
}

/**
 * Runs the callback before setting the flag to false.
 */
private fun closeWithFlag(onClick: () -> Unit, state: MutableState<Boolean>) {
    onClick()
    setShowScreen(state, false)
}

/**
 * Runs the callback before setting the flag to true.
 */
private fun openWithFlag(onClick: () -> Unit, state: MutableState<Boolean>) {
    onClick()
    setShowScreen(state, true)
}

/**
 * Plain read and write helpers for the player's pause and first-loop flags.
 */
internal fun readUserPaused(state: MutableState<Boolean>): Boolean = state.value

internal fun writeUserPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFirstPlayEnded(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFirstPlayEnded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Meant to be the final expression of a DisposableEffect block. It registers a
 * VideoPlayerItemListener built from the callback and the shared flag, and the returned result
 * removes that listener when the effect is disposed or restarted. VideoPlayerItem keys it on the
 * player.
 */
internal fun DisposableEffectScope.createPlayerListenerEffect(
    player: ExoPlayer,
    onFirstPlayEnd: () -> Unit,
    firstPlayEnded: MutableState<Boolean>
): DisposableEffectResult {
    val listener = VideoPlayerItemListener(onFirstPlayEnd, firstPlayEnded)
    player.addListener(listener)
    return onDispose { player.removeListener(listener) }
}

/**
 * Plain read and write helpers for the overlay visibility, the time snapshots and the measured
 * video height.
 */
internal fun readControlsVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPosition(state: MutableState<Long>): Long = state.value

internal fun writePosition(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readDuration(state: MutableState<Long>): Long = state.value

internal fun writeDuration(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readBufferedPosition(state: MutableState<Long>): Long = state.value

internal fun writeBufferedPosition(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readVideoHeight(state: MutableState<Float>): Float = state.value

internal fun writeVideoHeight(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Same mm:ss output as the local version in VideoPlayerItem. Integer division truncates, so 59999
 * ms is "00:59" and 60000 ms is "01:00".
 */
private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return "%02d:%02d".format(s / 60, s % 60)
}

/**
 * Single-value readers for the collected feed, comment and review-mode states. They return the
 * state's value at the time of the call.
 */
private fun readModuleType(state: State<Int>): Int = state.value

private fun readVideoList(state: State<List<VideoModel>>): List<VideoModel> = state.value

internal fun readCommentList(state: State<List<CommentModel>>): List<CommentModel> = state.value

private fun readCommentTotal(state: State<Int>): Int = state.value

private fun readDramaList(state: State<List<VideoModel>>): List<VideoModel> = state.value

internal fun readDramaCommentList(state: State<List<CommentModel>>): List<CommentModel> = state.value

private fun readDramaCommentTotal(state: State<Int>): Int = state.value

private fun readReviewMode(state: State<Boolean>): Boolean = state.value

/**
 * Single-value writers for the selection and draft states.
 */
private fun writeSelectedVideo(state: MutableState<VideoModel?>, value: VideoModel?) { state.value = value }

private fun writeSelectedDramaVideo(state: MutableState<VideoModel?>, value: VideoModel?) { state.value = value }

private fun writeCommentText(state: MutableState<String>, value: String) { state.value = value }

private fun writeDramaCommentText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Stops the player and clears its media items but does not release it, so the same player can be
 * given new media and prepared again. VideoPlayerItem's own dispose goes further and also
 * releases.
 */
internal fun DisposableEffectScope.createPlayerDisposeEffect(player: ExoPlayer): DisposableEffectResult {
    return onDispose {
        player.stop()
        player.clearMediaItems()
    }
}
