package com.example.myapplication2.ui

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.VideoModel

private val HomeOrangeColor = Color(0xFFFF6404)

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
    val isReviewMode by ReviewModeManager.isReviewMode.collectAsState()

    // Set only from the collection taps in the short video and drama pagers.
    var selectedVideo by remember { mutableStateOf<VideoModel?>(null) }
    var selectedDramaVideo by remember { mutableStateOf<VideoModel?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // UI 相关单一状态
    var showPlayer by remember { mutableStateOf(true) }

    // 短视频评论相关状态
    var showDialog by remember { mutableStateOf(false) }
    // Page index into videoList, captured when the comment button is tapped.
    var commentVideoIndex by remember { mutableStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var showCommentInput by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val commentFocusRequester = remember { FocusRequester() }

    // 短剧评论相关状态
    var showDramaDialog by remember { mutableStateOf(false) }
    // Page index into dramaList, captured when the comment button is tapped.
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
        // A non-null selection replaces the whole home screen. Clearing it in the exit callback
        // brings the tabs back.
        CollectionScreen(
            selectedVideo!!.cid.orEmpty(),
            selectedVideo!!.id,
            { onExitCollection(); selectedVideo = null }
        )
        // Returning here skips everything below, so the keyboard listener and pager states leave
        // composition while the collection is open. On return they are created again, and the
        // pager starts back at page 0.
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
    var keyboardHeight by remember { mutableStateOf(0.dp) }

    // 跟踪软键盘高度
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            // The keyboard height is the part of the root view below the visible frame. For
            // example, a root height of 2400 px with a frame bottom of 1600 px gives 800 px, which
            // is about 291 dp at density 2.75.
            val keypadHeight = view.rootView.height - rect.bottom
            // Clamped at zero so a visible frame that reaches past the root height never gives a
            // negative height.
            keyboardHeight = with(density) { keypadHeight.coerceAtLeast(0).toDp() }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    // 审核模式下只显示精选页
    if (isReviewMode) {
        // The review-mode featured page still reports collection entry and exit so the tab bar
        // hides and returns.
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
    // Both video tabs draw on black. Study and featured draw on white.
    val scaffoldColor = if (isTop) Color.Black else Color.White

    Box(
        modifier = Modifier.fillMaxSize().background(scaffoldColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Values 0 to 2 pick a tab. Any other value falls through to the featured tab.
        if (moduleType == 0) {
            // Tab 1: 短视频
            val pageState = rememberPagerState(pageCount = { videoList.size })
            // Keyed on currentPage, so the check runs once per page change, not on every
            // recomposition.
            LaunchedEffect(pageState.currentPage) {
                // Prefetches when within the last two pages: with 10 videos, reaching page 8 or 9
                // fetches more. The emptiness check matters because with an empty list, size - 2
                // is negative and page 0 would fetch at once.
                if (videoList.isNotEmpty() && pageState.currentPage >= videoList.size - 2) {
                    viewModel.fetchShortVideoLists()
                }
            }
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
                // Runs each time the drama tab enters composition. The prefetch below cannot load
                // the first batch because it skips empty lists.
                viewModel.onDramaPageReady()
            }
            val pageState2 = rememberPagerState(pageCount = { dramaList.size })
            LaunchedEffect(pageState2.currentPage) {
                if (dramaList.isNotEmpty() && pageState2.currentPage >= dramaList.size - 2) {
                    viewModel.fetchShortDramaLists()
                }
            }
            // While the list is empty, the pager is not composed and only the spinner shows.
            if (dramaList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
            } else {
                VerticalPager(state = pageState2, modifier = Modifier.fillMaxSize()) { page ->
                    DramaItem(
                        pagerState = pageState2,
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
                FeaturedScreen(
                        onEnterCollection = { onEnterCollection(); showPlayer = false },
                        onExitCollection = { onExitCollection(); showPlayer = true },
                        onGoWelfare = onGoWelfare
                    )
            }
        }

        // ===================================================================================
        // 4. 顶部悬浮 Tab 栏
        // ===================================================================================
        if (showPlayer) {
            // Hidden while a study or featured collection is open, since those screens set
            // showPlayer to false on entry and true on exit.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    @Composable
                    fun TopTab(title: String, index: Int) {
                        Text(
                            text = title,
                            color = if (moduleType == index) HomeOrangeColor else Color.Gray,
                            modifier = Modifier.clickable { viewModel.setModuleType(index) }
                        )
                    }
                    // These indices must match the moduleType branches above.
                    TopTab("短视频", 0); TopTab("短剧", 1); TopTab("学习", 2); TopTab("精选", 3)
                }
            }
        }
    }

    // ===================================================================================
    // 5. 评论弹窗
    // ===================================================================================

    if (showDramaDialog) {
        // The dialog does not fit the system windows, so keyboardHeight is passed in for the
        // content to place its input above the keyboard. Dismissing from outside also clears the
        // draft text and input flag.
        Dialog(
            onDismissRequest = {
                showDramaDialog = false
                showDramaCommentInput = false
                dramaCommentText = ""
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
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
                videoIndex = dramaCommentIndex
            )
        }
    }

    if (showDialog) {
        // Same layout as the drama dialog but bound to the short video list, comments and input
        // state.
        Dialog(
            onDismissRequest = {
                showDialog = false
                showCommentInput = false
                commentText = ""
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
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
