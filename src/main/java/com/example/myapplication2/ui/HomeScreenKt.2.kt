package com.example.myapplication2.ui

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onVideoClick: (VideoModel) -> Unit,
    onNavigateToDetail: (Int) -> Unit,
    onTabChanged: (Int) -> Unit,
    currentTabIndex: Int = 0
) {
    val shortVideos by viewModel.shortVideos.collectAsState()
    val homeVideos by viewModel.homeVideos.collectAsState()
    // These values survive recomposition but are reset on configuration change, since plain
    // remember is not saved.
    var selectedVideo by remember { mutableStateOf<VideoModel?>(null) }
    var showComments by remember { mutableStateOf(false) }
    var commentPageIndex by remember { mutableStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var isReplying by remember { mutableStateOf(false) }

    // The count lambda is re-read whenever the pager measures, so it follows the latest
    // shortVideos list; an empty list still reports one page.
    val pagerState = rememberPagerState(pageCount = {
        shortVideos.size.coerceAtLeast(1)
    })
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current

    // Reads selectedVideo at call time, so nothing happens while it is still null.
    val openEpisodes: () -> Unit = { selectedVideo?.let(onVideoClick) }

    VerticalPager(state = pagerState) { pageIndex ->
        val video = shortVideos[pageIndex]
        // Only the page the pager has settled on gets true; any neighbouring page shown mid-swipe
        // gets false.
        val isCurrentPage = pagerState.currentPage == pageIndex

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (video.videoUrl != null) {
                // The callback logs a watch against this video's id, not its page index.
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
                // The grey circle is drawn by background with its own shape; clip only affects the
                // image drawn after it.
                AsyncImage(
                    model = video.uavatar,
                    contentDescription = "Avatar",
                    modifier = Modifier
                        .size(48.dp)
                        .background(Color.Gray, CircleShape)
                        .clip(CircleShape)
                )

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only isLike == 1 shows the liked icon; any other value shows the unliked
                    // one.
                    AsyncImage(
                        model = if (video.isLike == 1) "https://cdn.shortvideo.example/buy/home_4.png"
                        else "https://cdn.shortvideo.example/buy/home_1.png",
                        contentDescription = "Like",
                        modifier = Modifier
                            .size(32.dp)
                            .clickable { viewModel.toggleLike(pageIndex) }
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
                        // Records which page's video the comments belong to, so later comment
                        // actions can find it.
                        commentPageIndex = pageIndex
                        viewModel.loadComments(video.id, true)
                        showComments = true
                        // Clearing the reply mode and draft text keeps a half-written reply from
                        // one video out of another video's comments.
                        isReplying = false
                        commentText = ""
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
                        // The toast runs in a coroutine tied to this composable, so it is dropped
                        // if HomeScreen leaves composition first.
                        scope.launch {
                            Toast.makeText(context, "分享", Toast.LENGTH_SHORT).show()
                        }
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
                // A null title shows a fixed placeholder instead.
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
                            // Must be assigned before openEpisodes runs, because openEpisodes
                            // reads selectedVideo rather than taking the video as an argument.
                            selectedVideo = video
                            openEpisodes()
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
                    Text(
                        "点击查看选集《${video.cname ?: video.title}》",
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }

    // Same rule as the short-video pager: at least one page, and the count follows the current
    // homeVideos list.
    val homePagerState = rememberPagerState(
        pageCount = {
            if (homeVideos.isEmpty()) 1 else homeVideos.size
        }
    )
}
