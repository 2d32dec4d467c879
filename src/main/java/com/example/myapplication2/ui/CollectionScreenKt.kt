package com.example.myapplication2.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.ad.RewardAdManager
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionScreen(
    cid: String,
    videoId: String,
    onBack: () -> Unit,
    viewModel: CollectionViewModel = viewModel()
) {

    val videoList by viewModel.videoList.collectAsState()
    val currentIndex by viewModel.currentIndex.collectAsState()
    val cname by viewModel.cname.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMsg by viewModel.errorMsg.collectAsState()
    val commentList by viewModel.commentList.collectAsState()
    val commentTotal by viewModel.commentTotal.collectAsState()
    val context = LocalContext.current
    // This throws if the screen is hosted outside an Activity. The reward ad needs an Activity.
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val adUnlockedSet = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var pendingUnlockIndex by remember { mutableStateOf(-1) }
    var listReady by remember { mutableStateOf(false) }
    // 预加载激励视频
    LaunchedEffect(Unit) {
        // Loads an ad ahead of time so one can be ready when the first locked page is reached.
        RewardAdManager.load()
    }
    var showEpisodeSheet by remember { mutableStateOf(false) }
    var showCommentDialog by remember { mutableStateOf(false) }
    var commentText by remember { mutableStateOf("") }
    var showCommentInput by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    val density = LocalDensity.current
    var bottomPadding by remember { mutableStateOf(0.dp) }
    DisposableEffect(view, density) {
        onDispose {
        }
    }
    // Reloads whenever the collection or the starting video changes.
    LaunchedEffect(cid, videoId) {
        viewModel.init(cid, videoId)
    }

    // 列表就绪后将初始页标记为已解锁
    LaunchedEffect(videoList.isNotEmpty()) {
        // The effect is keyed on the boolean, so it fires when the list goes from empty to
        // non-empty. The starting page is added to the set before listReady is set, so the page
        // effect sees it as already unlocked.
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


    // Moves the pager only when it disagrees with the view model's index. Because of this check,
    // the onPageChanged call from the page effect does not start a scroll loop. It is skipped
    // while the list is empty.
    LaunchedEffect(currentIndex) {
        if (pagerState.currentPage != currentIndex && videoList.isNotEmpty()) {
            pagerState.scrollToPage(currentIndex)
        }
    }

    // onReward unlocks the page, clears the pending marker and then calls onSuccess. onFail leaves
    // the page locked.
    fun tryUnlock(targetPage: Int, onSuccess: () -> Unit) {
        RewardAdManager.showRewardAd(
            activity = activity,
            onReward = {
                adUnlockedSet.value = adUnlockedSet.value + targetPage
                pendingUnlockIndex = -1
                onSuccess()
            },
            onFail = { msg ->
                scope.launch {
                    // showSnackbar suspends, so it runs in the composition scope rather than in
                    // the ad callback.
                    snackbarHostState.showSnackbar(msg)
                }
            }
        )
    }

    // Runs again whenever the page settles or the list becomes ready. Until listReady is true no
    // ad is shown, so the first page can never trigger one. A page already in adUnlockedSet goes
    // straight to the view model. Any other page asks for a reward ad, and the view model only
    // hears about it after the reward.
    LaunchedEffect(pagerState.currentPage, listReady) {
        if (!listReady) return@LaunchedEffect

        val page = pagerState.currentPage

        if (adUnlockedSet.value.contains(page)) {
            viewModel.onPageChanged(page)
            return@LaunchedEffect
        }

        // Stops a second ad request for the same page when this effect restarts while one is
        // pending. pendingUnlockIndex is cleared only on reward, so after a failure the page is
        // retried only once the user leaves it and comes back.
        if (page == pendingUnlockIndex) return@LaunchedEffect
        pendingUnlockIndex = page
        tryUnlock(
            targetPage = page,
            onSuccess = {
                viewModel.onPageChanged(page)
            }
        )
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {

        // The zIndex and the 80dp bottom padding keep snackbars above the episode banner.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 80.dp)
                .zIndex(10f)
        )

        // The first match wins: loading, then error, then content. An empty list with no error and
        // no loading shows only the back row.
        when {
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = OrangeColor
                )
            }

            !errorMsg.isNullOrEmpty() -> {
                Text(
                    text = errorMsg ?: "加载失败",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }

            videoList.isNotEmpty() -> {

                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        VerticalPager(
                            state = pagerState,
                            modifier = Modifier.fillMaxSize()
                        ) {

                            AsyncImage(
                                model = DEFAULT_COVER,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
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
                                    // Toggles the sheet. The sheet's own dismiss callback also
                                    // sets it to false.
                                    showEpisodeSheet = !showEpisodeSheet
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

        // This is declared after the content, so it draws above the pager and the loading or error
        // views.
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

            // The bounds check keeps a stale index from reaching the list. With 5 videos and
            // currentIndex 5, or a null title, the collection name cname is shown instead.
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


    if (showCommentDialog) {
        // Dismissing the dialog also hides the input and drops any typed text, so reopening it
        // starts empty.
        Dialog(
            onDismissRequest = {
                showCommentDialog = false
                showCommentInput = false
                commentText = ""
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {

            Column(
                modifier = Modifier
                    .padding(12.dp)
            ) {
                androidx.compose.material3.Text(text = "")
            }
        }
    }
    if (showEpisodeSheet) {
        ModalBottomSheet(
            onDismissRequest = {
                showEpisodeSheet = false
            },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = Color.White
        ) {

            Column(
                modifier = Modifier
            ) {
                androidx.compose.material3.Text(text = errorMsg ?: "")
            }
        }
    }
}

private const val DEFAULT_COVER = "https://cdn.videoapp.example/buy/shortCover1.jpg"

private val OrangeColor = Color(0xFFFF6404)
