package com.example.myapplication2.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.CoroutineScope

// One pager page of the collection screen.
// It calls these members, which are declared elsewhere in this file:
//   private fun isUnlockPromptVisible(state: MutableState<Boolean>): Boolean
//   fun collectionVideos(state: State<List<VideoModel>>): List<VideoModel>
//   fun playVideo(viewModel: CollectionViewModel, video: VideoModel)
//   fun unlockVideo(page: Int, pendingPage: MutableState<Int>, viewModel: CollectionViewModel, selectedPages: MutableState<Set<Int>>, activity: Activity?, scope: CoroutineScope, snackbarHostState: SnackbarHostState)
//   fun likeVideo(viewModel: CollectionViewModel, page: Int)
//   fun commentOnVideo(viewModel: CollectionViewModel, video: VideoModel, commentVisible: MutableState<Boolean>, shareVisible: MutableState<Boolean>, detailVisible: MutableState<Boolean>)
//   fun shareVideo(scope: CoroutineScope, context: Context)

private val OrangeColor = Color(0xFFFF6404)

/**
 * 单个分页视频内容
 */
@Composable
private fun PagerScope.CollectionPage(
    pagerState: PagerState,
    selectedPages: MutableState<Set<Int>>,
    videos: State<List<VideoModel>>,
    viewModel: CollectionViewModel,
    unlockPromptState: MutableState<Boolean>,
    activity: Activity?,
    scope: CoroutineScope,
    pendingPage: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    commentVisible: MutableState<Boolean>,
    shareVisible: MutableState<Boolean>,
    detailVisible: MutableState<Boolean>,
    pagerPage: Int,
) {
    // Reading the list through the State makes this page recompose whenever the list changes.
    val videoList = collectionVideos(videos)
    // Throws IndexOutOfBoundsException if the pager offers more pages than this list holds, so the
    // page count must come from the same list.
    val video = videoList[pagerPage]
    val isCurrentPage = pagerState.currentPage == pagerPage
    // Unlock status is keyed by page index, not by video, so it follows whatever video sits at
    // that index.
    val isUnlocked = pagerPage in selectedPages.value

    // Children stack in declaration order: player, then the unlock overlay, then the action column
    // and title. The buttons therefore draw above the overlay and stay tappable while it is shown.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black),
        contentAlignment = Alignment.TopStart) {
        
        // 视频播放器
        val videoUrl = video.videoUrl
        // A null or empty URL shows the placeholder text and creates no player.
        val isRealVideo = !videoUrl.isNullOrEmpty()
            
        if (isRealVideo) {
            // The player stays composed on every page with a URL. Only the current, unlocked page
            // plays; a locked page or a neighbouring page shows the player paused.
            VideoPlayerItem(
                videoUrl = videoUrl,
                isPlaying = isCurrentPage && isUnlocked,   // 已解锁 + 翻到本页才播
                onClick = remember(viewModel, video) {
                    { playVideo(viewModel, video) }
                }
            )
        } else {
            Text(text = "暂无视频资源", modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        // ── 未解锁提示：视频背后透出，显示"立即观看"按钮 ──
        if (!isUnlocked && isCurrentPage && isUnlockPromptVisible(unlockPromptState)) {
            // Alpha 0xCC is 204 of 255, about 80% opaque, so the paused player still shows faintly
            // underneath.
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
                    Box(
                        modifier = Modifier
                            .background(OrangeColor, RoundedCornerShape(24.dp))
                            .clickable(onClick = remember(pagerPage, activity, scope, viewModel) {
                                {
                                    // This lambda is rebuilt only when pagerPage, activity, scope
                                    // or viewModel changes. The other arguments are captured when
                                    // it is first built for those keys.
                                    unlockVideo(
                                        pagerPage,
                                        pendingPage,
                                        viewModel,
                                        selectedPages,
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
                // Only the value 1 counts as liked; any other value shows the unliked icon.
                val likeIcon = if (video.isLike == 1) "https://cdn.example/buy/home_4.png" else "https://cdn.example/buy/home_1.png"
                AsyncImage(
                    model = likeIcon,
                    contentDescription = "点赞",
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(onClick = remember(viewModel, pagerPage) {
                            { likeVideo(viewModel, pagerPage) }
                        })
                )
                Text(
                    text = video.likeNum.toString(), 
                    modifier = Modifier.padding(top = 4.dp), 
                    color = Color.White, 
                    fontSize = 12.sp
                )
            }
            // The whole column is clickable, so a tap on either the icon or the count opens
            // comments. The lambda is keyed on the video object and is rebuilt when that page's
            // video is replaced.
            Column(modifier = Modifier.clickable(onClick = remember(viewModel, video) {
                { commentOnVideo(viewModel, video, commentVisible, shareVisible, detailVisible) }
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
            // Sharing uses no page or video data, so this handler is keyed only on scope and
            // context.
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
