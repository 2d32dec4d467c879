/*
 * Renders a vertically paged video collection in Compose, where pages outside an unlocked set only
 * play after a rewarded ad. CollectionScreen collects the view model's flows and owns the shared
 * MutableState holders: the unlocked page set, the pending unlock index, sheet and dialog
 * visibility, the comment draft and the keyboard inset. It passes these down to CollectionPage,
 * CollectionSheet and SheetContent. Page changes from swiping and from the lock overlay button end
 * in tryUnlock, which calls the view model's onPageChanged either at once or only after an ad
 * reward. The comment panel moves up by the keyboard height that observeImeInsets writes into a Dp
 * state.
 */
package com.example.myapplication2.ui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.ad.RewardAdManager
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.VideoModel
import kotlin.collections.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for one collection. The default view model comes from
 * viewModel<CollectionViewModel>(), but the parameter type is CollectionModel, so any
 * implementation can be passed in. While there is no list, the body shows a spinner, an error text
 * or nothing. The back row is drawn in every case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionScreen(
    cid: String,
    videoId: String,
    onBack: () -> Unit,
    viewModel: CollectionModel = viewModel<CollectionViewModel>()
) {

    // Values read with by make this whole composable recompose on change. commentList and
    // commentTotal stay as State objects, so their values are read inside CollectionSheet instead.
    val videoList by viewModel.videoList.collectAsState()
    val currentIndex by viewModel.currentIndex.collectAsState()
    val cname by viewModel.cname.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMsg by viewModel.errorMsg.collectAsState()
    val commentList = viewModel.commentList.collectAsState()
    val commentTotal = viewModel.commentTotal.collectAsState()
    val context = LocalContext.current
    // The Activity is what RewardAdManager.show receives inside tryUnlock to present the ad.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Holds the page indices allowed to play. It is held with remember, so it survives
    // recomposition and starts empty each time this composable enters composition.
    val adUnlockedSet = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Holds the page whose ad request is in flight. The pager effect and onPageSelected both
    // compare against it to skip a second request for the same page.
    val pendingUnlockIndex = remember { mutableStateOf(-1) }
    // Gate for the pager effect further down. It turns true only after the first non-empty list
    // has had its current index marked unlocked, so the opening page never goes down the ad path.
    var listReady by remember { mutableStateOf(false) }
    // 预加载激励视频
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the ad is requested once per entry into composition,
        // before any unlock attempt needs it.
        RewardAdManager.load()
    }
    val showEpisodeSheet = remember { mutableStateOf(false) }
    val showCommentDialog = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    val showCommentInput = remember { mutableStateOf(false) }
    // Nothing hides it: a locked page always offers "立即观看".
    val unlockPrompt = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    val density = LocalDensity.current
    // Current keyboard height in dp, written by the window insets listener and read by
    // CollectionSheet as an upward offset. It is 0.dp while no keyboard is shown.
    val bottomPadding = remember { mutableStateOf(0.dp) }
    // Keyed on view and density, so the listener is installed again if either changes.
    // observeImeInsets returns the onDispose that removes it.
    DisposableEffect(view, density) {
        observeImeInsets(view, density, bottomPadding)
    }
    LaunchedEffect(cid, videoId) {
        // Restarts only when cid or videoId changes, so ordinary recompositions do not reload the
        // collection.
        viewModel.init(cid, videoId)
    }

    // 列表就绪后将初始页标记为已解锁
    LaunchedEffect(videoList.isNotEmpty()) {
        // The effect key is a boolean, so this runs on the change to a non-empty list and not
        // again when the list only changes content. Whatever currentIndex holds at that moment is
        // added to the set. For example, index 3 makes page 3 playable without an ad, and
        // listReady then opens the pager effect.
        if (videoList.isNotEmpty()) {
            adUnlockedSet.value = adUnlockedSet.value + currentIndex
            listReady = true
        }
    }
    // 仅初始化一次
    val pagerState = rememberPagerState(
        initialPage = currentIndex,
        pageCount = { videoList.size }
    )


    // rememberPagerState uses initialPage only on first composition, so later currentIndex values
    // reach the pager only through this scrollToPage. The jump has no animation. The list check
    // avoids scrolling a pager that has zero pages.
    LaunchedEffect(currentIndex) {
        if (pagerState.currentPage != currentIndex && videoList.isNotEmpty()) {
            pagerState.scrollToPage(currentIndex)
        }
    }

    // Runs again whenever the page settles or the list becomes ready. Until listReady is true no
    // ad is shown, so the first page can never trigger one. A page already in adUnlockedSet goes
    // straight to the view model. Any other page asks for a reward ad, and the view model only
    // hears about it after the reward. tryUnlock clears the pending marker on every outcome.
    LaunchedEffect(pagerState.currentPage, listReady) {
        if (!listReady) return@LaunchedEffect

        // The settled page is read once, so the set check, the pending marker and tryUnlock all
        // work on the same index.
        val page = pagerState.currentPage

        // No ad is needed here, so onPageChanged runs directly. The opening page takes this path
        // because the effect above put it into the set.
        if (adUnlockedSet.value.contains(page)) {
            viewModel.onPageChanged(page)
            return@LaunchedEffect
        }

        // Stops a second ad request for the same page when this effect restarts while one is
        // pending.
        if (page == pendingUnlockIndex.value) return@LaunchedEffect
        // The marker is written before tryUnlock, so if this effect restarts during the ad it
        // stops at the early return above.
        pendingUnlockIndex.value = page
        // For a locked page, onPageChanged(page) runs only from the reward path. After a failed or
        // closed ad the view model keeps its previous index, while the pager stays on the locked
        // page under the unlock overlay.
        tryUnlock(adUnlockedSet, activity, pendingUnlockIndex, scope, snackbarHostState, page) {
            viewModel.onPageChanged(page)
        }
    }
    // Root layer: the loading, error or content branch fills the black box, and the snackbar host
    // and back row are drawn over it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {

        // The zIndex and the 80dp bottom padding keep unlock messages above the pager and the
        // episode banner.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 80.dp)
                .zIndex(10f)
        )

        // Order matters. Loading wins over an error and an error wins over a list, so a list is
        // not shown while isLoading is true or errorMsg is non-empty.
        when {
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = OrangeColor
                )
            }

            // The branch is only taken for a non-empty message, so the elvis text below only
            // satisfies the nullable type.
            !errorMsg.isNullOrEmpty() -> {
                Text(
                    text = errorMsg ?: "加载失败",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }

            // Only reached with at least one video, so the pager drawn here never has a page count
            // of zero.
            videoList.isNotEmpty() -> {

                // The pager takes the remaining height through weight 1f, and the episode banner
                // below keeps its natural height.
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // Every page gets the same shared holders, and page is its index into the
                        // video list. collectAsState is called again so CollectionPage receives a
                        // State object instead of the unwrapped list.
                        VerticalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize()
                        ) { page ->
                            CollectionPage(
                                pagerState, adUnlockedSet, viewModel.videoList.collectAsState(), viewModel,
                                unlockPrompt, activity, scope, pendingUnlockIndex, snackbarHostState, context,
                                showCommentDialog, showEpisodeSheet, commentText, page
                            )
                        }
                    }

                    /** 底部横幅容器*/
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black)
                            .navigationBarsPadding()
                            .padding(horizontal = 28.dp, vertical = 16.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = Color(0x26FFFFFF),
                                    shape = RoundedCornerShape(20.dp)
                                )
                                .clickable {
                                    // Flips the episode sheet flag, so the banner both opens and
                                    // closes it. The sheet also closes through its
                                    // onDismissRequest.
                                    showEpisodeSheet.value = !showEpisodeSheet.value
                                }
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(
                                model = "https://cdn.videoapp.example/buy/home_6.png",
                                contentDescription = "选集图标",
                                modifier = Modifier.size(18.dp, 15.dp)
                            )

                            Spacer(modifier = Modifier.width(8.dp))

                            Text(
                                text = "点击查看选集《" + cname + "》",
                                color = Color.White,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }

        // Declared after the content, so it draws above every branch, including the spinner and
        // error text. Back stays reachable in each state.
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickable { onBack() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = "https://cdn.videoapp.example/buy/navxz.png",
                contentDescription = "返回",
                modifier = Modifier.size(22.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            // Falls back to cname when the list is empty, when currentIndex is past the end, or
            // when that video's title is null. For example, five videos with currentIndex 5 give
            // cname instead of an index error.
            val title = (if (videoList.isNotEmpty() && currentIndex < videoList.size) {
                videoList[currentIndex].title
            } else {
                null
            }) ?: cname
            Text(
                text = title,
                modifier = Modifier.widthIn(max = 200.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }


    // Composed outside the root Box, so the dialog gets its own window. With
    // decorFitsSystemWindows false, the panel moves itself above the keyboard using bottomPadding.
    if (showCommentDialog.value) {
        // Dismissing also leaves input mode and drops the draft, so the next opening starts
        // collapsed and empty.
        Dialog(
            onDismissRequest = {
                showCommentDialog.value = false
                showCommentInput.value = false
                commentText.value = ""
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {

            // The list and index are passed as State, so the send helpers read the values current
            // at send time, not the values from when the dialog opened.
            CollectionSheet(
                showCommentDialog, showCommentInput, commentText, bottomPadding, listState, commentList,
                commentTotal, focusRequester, viewModel.videoList.collectAsState(), viewModel.currentIndex.collectAsState(), viewModel
            )
        }
    }
    if (showEpisodeSheet.value) {
        // The sheet receives adUnlockedSet, pendingUnlockIndex and the snackbar host, the same
        // holders the pager's unlock path uses.
        ModalBottomSheet(
            onDismissRequest = {
                showEpisodeSheet.value = false
            },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = Color.White
        ) {

            SheetContent(
                viewModel.videoList.collectAsState(), activity, scope, viewModel, viewModel.currentIndex.collectAsState(),
                adUnlockedSet, showEpisodeSheet, pendingUnlockIndex, snackbarHostState
            )
        }
    }
}

private const val DEFAULT_COVER = "https://cdn.videoapp.example/buy/shortCover1.jpg"

/**
 * Accent colour used by the spinner, the unlock button and the Send and Cancel labels. It is
 * internal, so other files in the module can use it too.
 */
internal val OrangeColor = Color(0xFFFF6404)

// One pager page of the collection screen.

/**
 * 单个分页视频内容
 */
@Composable
private fun PagerScope.CollectionPage(
    pagerState: PagerState,
    unlockedPages: MutableState<Set<Int>>,
    videos: State<List<VideoModel>>,
    viewModel: CollectionModel,
    unlockPromptState: MutableState<Boolean>,
    activity: Activity,
    scope: CoroutineScope,
    pendingPage: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    commentVisible: MutableState<Boolean>,
    episodeSheetVisible: MutableState<Boolean>,
    commentText: MutableState<String>,
    pagerPage: Int,
) {
    // pagerPage must be a valid index. VerticalPager asks only for pages below pageCount, which is
    // the size of this same list.
    val videoList = videosOf(videos)
    val video = videoList[pagerPage]
    // Both flags are worked out on every recomposition. A page plays only while it is the current
    // page and unlocked, and the overlay appears only on a current page that is locked.
    val isCurrentPage = pagerState.currentPage == pagerPage
    val isUnlocked = pagerPage in unlockedPages.value

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black),
        contentAlignment = Alignment.TopStart) {
        
        // 视频播放器
        val videoUrl = video.videoUrl
        // A null or empty videoUrl gets a placeholder text instead of a player, so no watch log is
        // saved for such a video.
        val isRealVideo = !videoUrl.isNullOrEmpty()
            
        if (isRealVideo) {
            // The callback is remembered per view model and video, so the player gets a stable
            // lambda. Whenever the player invokes it, onVideoOpened sends this video's id to
            // saveWatchLog.
            VideoPlayerItem(
                videoUrl = videoUrl,
                isPlaying = isCurrentPage && isUnlocked,   // 已解锁 + 翻到本页才播
                onFirstPlayEnd = remember(viewModel, video) {
                    { onVideoOpened(viewModel, video) }
                }
            )
        } else {
            Text(text = "暂无视频资源", modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        // ── 未解锁提示：视频背后透出，显示"立即观看"按钮 ──
        if (!isUnlocked && isCurrentPage && readFlagState(unlockPromptState)) {
            // Covers only the current page, so a locked neighbour that shows during a swipe is
            // uncovered but not playing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xCC000000)),  // 透出背后视频
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = "观看激励视频后即可解锁本集",
                        color = Color.White,
                        fontSize = 15.sp
                    )
                    // The button serves as a retry. After a failed or closed ad the page stays
                    // locked, and a tap asks for a new ad through onPageSelected.
                    Box(
                        modifier = Modifier
                            .background(OrangeColor, RoundedCornerShape(24.dp))
                            .clickable(onClick = remember(pagerPage, activity, scope, viewModel) {
                                {
                                    // onPageSelected skips the request while this same page is
                                    // still marked pending, so repeated taps during an ad start
                                    // nothing.
                                    onPageSelected(
                                        pagerPage,
                                        pendingPage,
                                        viewModel,
                                        unlockedPages,
                                        activity,
                                        scope,
                                        snackbarHostState
                                    )
                                }
                            })
                            .padding(horizontal = 32.dp, vertical = 12.dp)
                    ) {
                        Text(text = "立即观看", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // 右侧交互按钮列
        
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = 60.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 头像
            Box(
                modifier = Modifier.size(54.dp),
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = video.uavatar,
                    contentDescription = "头像",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }

            Column(verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Only isLike == 1 shows the liked icon. Any other value, 0 included, shows the
                // unliked one.
                val likeIcon = if (video.isLike == 1) "https://cdn.example/buy/home_4.png" else "https://cdn.example/buy/home_1.png"
                // The page index is passed to toggleLike, not the video id.
                AsyncImage(
                    model = likeIcon,
                    contentDescription = "点赞",
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(onClick = remember(viewModel, pagerPage) {
                            { toggleLikeAt(viewModel, pagerPage) }
                        })
                )
                // The count is shown as it is, and it changes only when the view model emits a new
                // list.
                Text(
                    text = video.likeNum.toString(), 
                    modifier = Modifier.padding(top = 4.dp), 
                    color = Color.White, 
                    fontSize = 12.sp
                )
            }
            // One tap loads comments for this video, opens the comment dialog, closes the episode
            // sheet and clears any old draft.
            Column(modifier = Modifier.clickable(onClick = remember(viewModel, video) {
                { openComments(viewModel, video, commentVisible, episodeSheetVisible, commentText) }
            }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = "https://cdn.example/buy/home_2.png",
                    contentDescription = "评论",
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    text = video.commentNum.toString(), 
                    modifier = Modifier.padding(top = 4.dp), 
                    color = Color.White, 
                    fontSize = 12.sp
                )
            }
            Column(modifier = Modifier.clickable(onClick = remember(scope, context) {
                { shareVideo(scope, context) }
            }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = "https://cdn.example/buy/home_3.png",
                    contentDescription = "分享",
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    text = "分享", 
                    modifier = Modifier.padding(top = 4.dp), 
                    color = Color.White, 
                    fontSize = 12.sp
                )
            }
        }
        
        // 左下方标题
        Text(
            text = video.title ?: "",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 80.dp, bottom = 16.dp),
            color = Color.White,
            fontSize = 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Used as the player's callback. It only forwards the video id to saveWatchLog.
 */
private fun onVideoOpened(model: CollectionModel, video: VideoModel) {
    model.saveWatchLog(video.id)
}

/**
 * Click handler for the lock overlay. It does not check the unlocked set itself: tryUnlock does,
 * and for an unlocked page it calls onPageChanged without an ad.
 */
private fun onPageSelected(
    page: Int,
    pendingPage: MutableState<Int>,
    model: CollectionModel,
    unlockedPages: MutableState<Set<Int>>,
    activity: Activity,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Choosing the page already pending does nothing, so the unlock check and onPageChanged run
    // only for a new page.
    if (page != pendingPage.value) {
        // Set before tryUnlock, which receives pendingPage, so it already reads the new page.
        pendingPage.value = page
        tryUnlock(unlockedPages, activity, pendingPage, scope, snackbarHostState, page) {
            model.onPageChanged(page)
        }
    }
}

/**
 * Forwards the page index unchanged to the view model's toggleLike.
 */
private fun toggleLikeAt(model: CollectionModel, index: Int) {
    model.toggleLike(index)
}

private fun openComments(
    model: CollectionModel,
    video: VideoModel,
    commentsVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    // Comments are requested before the dialog flag is set, so loading starts in the same click
    // that opens the dialog.
    model.loadComments(video.id, true)
    commentsVisible.value = true
    // Closing the episode sheet keeps the two overlays from being open at the same time.
    sheetVisible.value = false
    // Clears the draft, so text left unsent for another video does not appear in the new dialog.
    commentText.value = ""
}

// Shares the app to the WeChat mini program (with the user's shareId).
internal fun shareVideo(scope: CoroutineScope, context: Context) {
    // Returns at once; the share runs in scope and stops if scope is cancelled.
    scope.launch {
        shareVideoToMiniProgram(context)
    }
}

/**
 * Sets the given flag true, which shows whatever the caller draws under that flag.
 */
private fun openDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = true
}

/**
 * Calls the action at once, on the caller's thread.
 */
private fun runAction(action: () -> Unit) {
    action()
}

private fun resetCommentState(
    commentsVisible: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    commentText: MutableState<String>
) {
    // Closes the comment dialog and the episode sheet and empties the draft in one call.
    commentsVisible.value = false
    sheetVisible.value = false
    commentText.value = ""
}

/* ─────────────────────────────────────────────
   3. 评论弹窗 —— 高度 480dp，点空白区关闭
   ───────────────────────────────────────────── */


@Composable
fun CollectionSheet(
    showSheet: MutableState<Boolean>,
    showInput: MutableState<Boolean>,
    inputText: MutableState<String>,
    sheetOffset: MutableState<Dp>,
    listState: LazyListState,
    comments: State<List<CommentModel>>,
    commentCount: State<Int>,
    inputFocusRequester: FocusRequester,
    videos: State<List<VideoModel>>,
    selectedIndex: State<Int>,
    model: CollectionModel
) {
    // 整页遮罩，点击关闭弹窗
    Box(modifier = Modifier.fillMaxSize()) {
        // Full-screen scrim behind the panel. A tap closes the dialog the same way
        // onDismissRequest and the × button do. The panel drawn after it is a fixed 480dp high and
        // is moved up by sheetOffset, the keyboard height, so a 300dp keyboard puts the panel's
        // bottom edge 300dp above the screen bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable {
                    showSheet.value = false
                    showInput.value = false
                    inputText.value = ""
                }
        )

        // 评论面板：高度 480dp，随 sheetOffset 上移
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(480.dp)
                .offset(y = -sheetOffset.value)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
                .background(color = Color(0xFFF3F3F5), shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        ) {
            // 顶部：居中「X条评论」+ 右侧 × 关闭按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // 标题居中，加粗
                Text(
                    text = "${commentCount.value}条评论",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // 右侧 × 关闭按钮
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable {
                            // Same three writes as the scrim: the dialog closes, input mode ends
                            // and the draft is dropped.
                            showSheet.value = false
                            showInput.value = false
                            inputText.value = ""
                        },
                    color = Color(0xFF999999),
                    fontSize = 20.sp
                )
            }

            // 评论内容区（可滚动）
            if (comments.value.isNotEmpty()) {
                // Created only when there is at least one comment. The empty state below takes the
                // same weighted space, so the input bar stays at the bottom of the panel either
                // way.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The item has no content, but spacedBy still puts one 4dp gap between it and
                    // the first comment.
                    item {
                        // 无额外Spacer，紧凑排列
                    }
                    // Adds one item per comment, taken from the list value read when this builder
                    // runs.
                    addCommentItems(comments)
                    item {
                        // This spacer plus the 8dp bottom content padding leave room under the
                        // last comment.
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            } else {
                // 空态：居中显示空态图标 + 文案
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Empty state: an icon and a hint fill the weighted space when the list has no
                    // comments.
                    AsyncImage(
                        model = "https://cdn.shop.example/buy/pl.png",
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

            // Two modes. Input mode shows a focused TextField with Send or Cancel, and collapsed
            // mode shows a bar whose only action is to switch input mode on.
            if (showInput.value) {
                // 输入态：输入框 + 发送/取消
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 输入框：灰底圆角，用TextField实现输入
                    TextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(inputFocusRequester),
                        placeholder = {
                                Text(
                                        text = "快点发表评论，结交更多新朋友哟！",
                                        color = Color(0xFF979797),
                                        fontSize = 14.sp,
                                )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = {
                                // The draft is cleared and the input hidden once the comment was
                                // sent.
                                sendCommentFromKeyboard(model, videos, selectedIndex, inputText, showInput, this)
                            }
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(21.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF3F3F5),
                            unfocusedContainerColor = Color(0xFFF3F3F5),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // 输入框有字时显示「发送」(橙色文字)；无字时显示「取消」(橙色文字)
                    if (inputText.value.isNotEmpty()) {
                        // The Send label appears for any non-empty text; text the model rejects
                        // (under two characters) stays in the input.
                        Text(
                            text = "发送",
                            modifier = Modifier.clickable {
                                // Same send path as the keyboard action: the comment goes to the
                                // currently selected video, and only the success lambda clears the
                                // draft and hides the row.
                                sendCommentFromButton(model, videos, selectedIndex, inputText, showInput)
                            },
                            color = OrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        // Shown only while the draft is empty, so Cancel never discards typed
                        // text. It just collapses the row.
                        Text(
                            text = "取消",
                            modifier = Modifier.clickable {
                                showInput.value = false
                                inputText.value = ""
                            },
                            color = OrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // 进入输入态时自动聚焦输入框
                LaunchedEffect(Unit) {
                    // The delay lets the TextField attach its focus requester before focus is
                    // requested. runCatching absorbs the IllegalStateException that requestFocus
                    // throws for an unattached requester. This effect sits inside the if branch,
                    // so it runs again each time input mode is entered.
                    delay(80)
                    kotlin.runCatching { inputFocusRequester.requestFocus() }
                }
            } else {
                // 收起状态的评论条：点击进入输入态
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .clickable {
                            // 打开输入框
                            showInput.value = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // Looks like the input field but is plain text. Tapping the surrounding Box
                    // switches showInput on, and the real field then takes focus.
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

internal fun clearSheetState(
    replyVisible: MutableState<Boolean>,
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    // Sets both flags false and empties the draft, each through its own setter, in this order.
    setReplyVisible(replyVisible, false)
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

internal fun clearSheetStateOnDismiss(
    replyVisible: MutableState<Boolean>,
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    // Same writes, in the same order, as clearSheetState.
    setReplyVisible(replyVisible, false)
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

private fun LazyListScope.addCommentItems(
    commentList: State<List<CommentModel>>
) {
    // count, contentType and itemContent are all built over this one snapshot, so item indices
    // match the list that set count.
    val comments = commentsOf(commentList)
    items(
        count = comments.size,
        contentType = CollectionScreenItemContentType(comments),
        itemContent = { CollectionScreenItemContent(comments, commentList).invoke(this, it) }
    )
}

private fun updateDraftText(
    draft: MutableState<String>,
    value: String
) {
    // Replaces the draft with the given value.
    setDraftText(draft, value)
}

private fun sendCommentFromKeyboard(
    model: CollectionModel,
    videos: State<List<VideoModel>>,
    selectedIndex: State<Int>,
    draftText: MutableState<String>,
    replyVisible: MutableState<Boolean>,
    keyboardActions: KeyboardActionScope
) {
    // getOrNull turns an out-of-range index into no send instead of an exception. For example,
    // index 4 in a list of four returns null and nothing happens.
    val video = videos.value.getOrNull(selectedIndex.value)
    if (video != null) {
        // The draft is sent as typed. The fourth lambda argument is empty, so that outcome changes
        // no UI state and the draft and row stay as they were.
        model.sendComment(
            video.id,
            draftText.value,
            {
                setDraftText(draftText, "")
                // The reply visibility holder is passed to setSendEnabled here, so what turns
                // false is showInput and the input row collapses.
                setSendEnabled(replyVisible, false)
            },
            {}
        )
    }
}

private fun sendCommentFromButton(
    model: CollectionModel,
    videos: State<List<VideoModel>>,
    selectedIndex: State<Int>,
    draftText: MutableState<String>,
    replyVisible: MutableState<Boolean>
) {
    // Same body as sendCommentFromKeyboard, without the keyboard scope: out-of-range indices send
    // nothing, and the row collapses from the third lambda.
    val video = videos.value.getOrNull(selectedIndex.value)
    if (video != null) {
        model.sendComment(
            video.id,
            draftText.value,
            {
                setDraftText(draftText, "")
                setSendEnabled(replyVisible, false)
            },
            {}
        )
    }
}

private fun resetDraftAndSend(
    sendEnabled: MutableState<Boolean>,
    draft: MutableState<String>
) {
    // Sets the flag false before emptying the draft.
    setSendEnabled(sendEnabled, false)
    setDraftText(draft, "")
}

private fun enableSend(sendEnabled: MutableState<Boolean>) {
    // Sets the given flag true.
    setSendEnabled(sendEnabled, true)
}

private fun hideCommentSheet(sheetVisible: MutableState<Boolean>) {
    // Sets the given visibility flag false.
    setSheetVisible(sheetVisible, false)
}

// Content of the episode picker bottom sheet: a title row followed by the episode list.
@Composable
internal fun ColumnScope.SheetContent(
    videos: State<List<VideoModel>>,
    activity: Activity,
    scope: CoroutineScope,
    model: CollectionModel,
    selectedIndex: State<Int>,
    adUnlockedSet: MutableState<Set<Int>>,
    showEpisodeSheet: MutableState<Boolean>,
    pendingUnlockIndex: MutableState<Int>,
    snackbarHostState: SnackbarHostState
) {
    // Caps the sheet at 520dp, so a long episode list scrolls inside the LazyColumn instead of
    // growing the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 24.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "选集",
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The builder is remembered on the listed keys, so it is rebuilt only when one of them
        // changes. The list is read inside the lambda through videosOf, when the LazyColumn runs
        // the builder, not when it is remembered.
        val videosContent: LazyListScope.() -> Unit = remember(videos, activity, scope, model, selectedIndex) {
            {
                val videoList = videosOf(videos)
                // Each row is built by VideoItemContent with the unlock holders the pager uses,
                // then drawn for its index. contentType comes from ItemTypeFunction over the same
                // list.
                items(
                    count = videoList.size,
                    contentType = ItemTypeFunction(videoList),
                    itemContent = { index -> VideoItemContent(
                        videoList,
                        adUnlockedSet,
                        activity,
                        scope,
                        model,
                        showEpisodeSheet,
                        pendingUnlockIndex,
                        snackbarHostState,
                        videos,
                        selectedIndex
                    ).Content(this, index) }
                )
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = videosContent
        )
    }
}

/**
 * Plain readers of State.value. A call made inside composition or a lazy builder still records the
 * read, so the caller is updated when the value changes.
 */
fun videosOf(state: State<List<VideoModel>>) = state.value
fun selectedIndexOf(state: State<Int>) = state.value
private fun titleOf(state: State<String>) = state.value
private fun flagOf(state: State<Boolean>) = state.value
private fun subtitleOf(state: State<String>) = state.value

internal fun commentsOf(state: State<List<CommentModel>>) = state.value
private fun numberOf(state: State<Int>) = state.value
/**
 * Writing value on a MutableState schedules recomposition of every reader.
 */
private fun setDraftText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setReplyVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSendEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSheetVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads the held Int. For the pending unlock holder, -1 means no request is in flight.
 */
internal fun readIntState(state: MutableState<Int>): Int = state.value

private fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Reads the held flag. CollectionPage uses it to decide whether the unlock overlay may show.
 */
private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Shows a rewarded ad unless the episode is already unlocked; -1 marks no pending unlock.
internal fun tryUnlock(unlockedEpisodes: MutableState<Set<Int>>, activity: Activity, pendingUnlockIndex: MutableState<Int>, scope: CoroutineScope, snackbarHostState: SnackbarHostState, index: Int, onUnlocked: () -> Unit) {
    // An index already in the set skips the ad, and onUnlocked runs at once inside the caller.
    // After a reward, the index is added before onUnlocked runs, so the page already counts as
    // unlocked when the view model changes page. For example, {0} and a reward for 2 give {0, 2}.
    // A close after a reward shows no message because of the set check.
    if (index in unlockedEpisodes.value) {
        onUnlocked()
    } else {
        // Every ad outcome resets the pending index to -1, so a failed or unavailable ad never
        // leaves an unlock pending.
        // The ad SDK has no separate not-ready outcome: an ad that does not load in time fails.
        RewardAdManager.show(activity, onRewarded = {
            unlockedEpisodes.value = unlockedEpisodes.value + index
            writeIntState(pendingUnlockIndex, -1)
            onUnlocked()
        }, onFailed = {
            writeIntState(pendingUnlockIndex, -1)
            scope.launch {
                // showSnackbar suspends until the message is dismissed, so it runs in a launched
                // coroutine instead of blocking the ad callback.
                showUnlockFailedSnackbar(snackbarHostState)
            }
        }, onClosed = {
            // Closed before the reward was verified: the episode stays locked.
            writeIntState(pendingUnlockIndex, -1)
            if (index !in unlockedEpisodes.value) scope.launch { showAdNotFinishedSnackbar(snackbarHostState) }
        })
    }
}

/**
 * Suspends until the message is shown and dismissed. A second call made meanwhile waits in the
 * host's queue.
 */
internal suspend fun showUnlockAdNotReadySnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Unlock ad is not ready yet", duration = SnackbarDuration.Short)
}

/**
 * Shown from the failure callback in tryUnlock, for the short duration.
 */
internal suspend fun showUnlockFailedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Failed to unlock ad", duration = SnackbarDuration.Short)
}

private fun readEpisodeSheetState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeEpisodeSheetState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCommentDialogState(state: MutableState<Boolean>): Boolean = state.value

private fun writeCommentDialogState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextState(state: MutableState<String>): String = state.value

private fun readCommentInputState(state: MutableState<Boolean>): Boolean = state.value

private fun writeCommentInputState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the keyboard inset in dp as last written by applyImeInsets.
 */
private fun readImeBottomState(state: MutableState<Dp>): Dp = state.value

private fun writeImeBottomState(state: MutableState<Dp>, value: Dp) {
    state.value = value
}

// Tracks the keyboard's bottom inset while the effect is active.
internal fun DisposableEffectScope.observeImeInsets(view: View, density: Density, imeBottom: MutableState<Dp>): DisposableEffectResult {
    // A view holds one insets listener, so this replaces any listener already set on it. The view
    // must still receive inset dispatches for the callback to run.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyImeInsets(density, imeBottom, insets)
    }
    // Removing the listener on dispose stops writes into imeBottom once the screen leaves
    // composition. The last written value stays in the holder.
    return onDispose {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

private fun applyImeInsets(density: Density, imeBottom: MutableState<Dp>, insets: WindowInsetsCompat): WindowInsetsCompat {
    // Converts the IME bottom inset from pixels to dp with the current density. For example, 840px
    // at density 2.625 gives 320.dp. A hidden keyboard gives 0, which drops the comment panel back
    // to the screen bottom. The insets are returned unchanged.
    writeImeBottomState(imeBottom, with(density) { insets.getInsets(WindowInsetsCompat.Type.ime()).bottom.toDp() })
    return insets
}

/**
 * Size of the list currently held by the State.
 */
internal fun collectionCount(videos: State<List<VideoModel>>): Int = videos.value.size
