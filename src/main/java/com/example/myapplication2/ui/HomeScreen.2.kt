package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.VideoModel

@Composable
fun HomeScreen(
    onNavigateToSearch: () -> Unit = {},
    onNavigateToUserInfo: () -> Unit = {},
    onNavigateToPlay: (Int) -> Unit = {},
    onShowEpisodes: () -> Unit = {},
    viewModel: HomeViewModel = viewModel()
) {
    val videos by viewModel.videos.collectAsState()
    // The count lambda is read again on each recomposition, so the pager grows as the list fills.
    // It never reports zero pages, though the pager is only composed once the list is non-empty.
    val pagerState = rememberPagerState { videos.size.coerceAtLeast(1) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    
    // This list is filled by onEpisodesClick and read by the comment view, so both share one
    // remembered instance across pages.
    val videoLevelList = remember { mutableStateOf<List<VideoModel>>(emptyList()) }
    val openComment = remember { mutableStateOf(false) }
    val selectedGamePath = remember { mutableStateOf("") }
    val enableCommentBtn = remember { mutableStateOf(true) }
    // The remembered values above live at screen level, not per page. They keep whatever the last
    // commentVideo call set, even after the pager moves.
    val selectedVideoIndex = remember { mutableStateOf(0) }
    
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (videos.isEmpty()) {
            Text(text = "加载中...", color = Color.White, modifier = Modifier.align(Alignment.Center))
            // This is called from composition, so it is requested again on every recomposition
            // while the list stays empty.
            viewModel.fetchVideos()
        } else {
            VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                val video = videos[index]
                // Only the settled page plays. Neighbouring pages that the pager composes ahead
                // receive isPlaying = false and stay paused.
                val isCurrentPage = pagerState.currentPage == index
                
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    // Without a URL the page still shows the side bar and the bottom bar, with a
                    // placeholder in place of the player.
                    if (video.videoUrl != null) {
                        VideoPlayerItem(
                            videoUrl = video.videoUrl,
                            isPlaying = isCurrentPage,
                            onClick = { playVideo(viewModel, video) }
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
                            // Only isLike == 1 shows the liked icon. Any other value, including
                            // null, shows the unliked one.
                            val likeUrl = if (video.isLike == 1) "https://cdn.example/buy/home_4.png" else "https://cdn.example/buy/home_1.png"
                            // The page index is passed, not the model, so likeVideo resolves the
                            // item by position in the current list.
                            AsyncImage(model = likeUrl, contentDescription = "Like", modifier = Modifier.size(32.dp).clickable { likeVideo(viewModel, index) })
                            Text("${video.likeNum}", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                        }

                        // 评论
                        Column(
                            modifier = Modifier.clickable { commentVideo(index, viewModel, video, openComment, selectedGamePath, enableCommentBtn, selectedVideoIndex) },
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
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFF222222))
                                .clickable { onEpisodesClick(video, onShowEpisodes, videoLevelList) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(model = "https://cdn.example/buy/home_6.png", contentDescription = "Episodes", modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            // cname falls back to title. If both are null, the string template
                            // prints "null".
                            Text(text = "点击查看选集《${video.cname ?: video.title}》", color = Color.White, fontSize = 14.sp)
                        }
                    }
                }
            }
        }

        // --- 顶部导航 ---
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 12.dp, start = 8.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            IconButton(onClick = onNavigateToUserInfo) {
                AsyncImage(model = "https://cdn.example/buy/home_topUser.png", contentDescription = "User", modifier = Modifier.size(28.dp))
            }
            IconButton(onClick = onNavigateToSearch) {
                Icon(Icons.Default.Search, "Search", tint = Color.White)
            }
        }
        // 评论弹窗
        if (openComment.value) {
            // This is the last child of the outer Box, so it is drawn over both the pager and the
            // top bar. It reads the same state holders that commentVideo and onEpisodesClick
            // write.
            CommonCommentView(enableCommentBtn, videoLevelList, selectedGamePath, onDismiss = { openComment.value = false })
        }
    }
}
