/*
 * Plays a featured video and a growing list of recommendations one per page, with follow, like, a
 * comment sheet and a gold-reward ring drawn over it. The screen's own scoped
 * FeaturedVideoDetailViewModel is set up once per video id, and its flows drive everything drawn:
 * the list, the like and follow flags, comment totals and the timer. Page changes flow back into
 * the view model through a snapshotFlow, and the last page asks for more recommendations. Back
 * closes the comment sheet first, then leaves. FeaturedCommentInput is the field and send button
 * that both detail screens share.
 */
package com.example.myapplication2.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.FeaturedItemModel

/**
 * A featured video and its recommendations in a vertical pager, with like, follow, comments and
 * the gold timer (one round of progress earns task 13; a tap opens the welfare tab).
 */
@Composable
fun FeaturedVideoDetailScreen(
    video: FeaturedItemModel,
    currentTopicId: String,
    featuredOrder: String,
    featuredSort: String,
    currentUserId: String,
    onBack: () -> Unit,
    onGoWelfare: () -> Unit
) = ScopedViewModels {
    // Each opened detail has a view model of its own, so its gold timer starts afresh.
    val viewModel: FeaturedVideoDetailViewModel = viewModel()
    LaunchedEffect(video.id) {
        // Runs once per video id. It hands the view model the starting item together with the feed
        // parameters and the viewer's id.
        viewModel.init(video, currentTopicId, featuredOrder, featuredSort, currentUserId)
    }
    // Leaving the screen pauses the gold timer.
    DisposableEffect(viewModel) { FeaturedVideoDetailDisposeEffect(viewModel) }

    val videoList by viewModel.videoList.collectAsState()
    val isLike by viewModel.isLike.collectAsState()
    val likeNum by viewModel.likeNum.collectAsState()
    val isAttention by viewModel.isAttention.collectAsState()
    val commentTotal by viewModel.commentTotal.collectAsState()
    // Kept as a State holder because FeaturedCommentItem is given the holder, not just the list.
    val commentListState = viewModel.commentList.collectAsState()
    val comments = commentListState.value
    val goldRemain by viewModel.goldRemain.collectAsState()
    // Feeds the ring at the top right. CircularProgressIndicator fills in proportion to the value,
    // from 0 for empty to 1 for full.
    val timerProgress by viewModel.timerProgress.collectAsState()
    val showCoinEffect by viewModel.showCoinEffect.collectAsState()
    val coinNum by viewModel.coinNum.collectAsState()
    // The comment sheet is drawn over the pager rather than replacing it, so the pager and the
    // current page stay composed underneath.
    var showComments by remember { mutableStateOf(false) }
    var commentText by remember { mutableStateOf("") }
    val context = LocalContext.current

    // The first back press closes an open comment sheet; only a press with the sheet closed calls
    // onBack.
    BackHandler { if (showComments) showComments = false else onBack() }

    // pageCount is a lambda over videoList, so appended recommendations add pages without
    // recreating the pager state.
    val pagerState = rememberPagerState(pageCount = { videoList.size })
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the starting page at once and then each change, so the view model
        // hears of page 0 before any swipe. For every page, onPageChanged runs before
        // onVideoPageChanged, and the last-page check uses the view model's list value at that
        // moment. With a one-item list, page 0 is already the last, so recommendations are fetched
        // on entry.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            viewModel.onPageChanged(page)
            viewModel.onVideoPageChanged()
            // The last page asks for more recommendations.
            if (page >= viewModel.videoList.value.size - 1) viewModel.fetchRecommend()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Each page draws its own item. The like and follow flags and the counts are single values
        // in the view model, not per item, so every composed page shows the same ones.
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val item = videoList[page]
            Box(Modifier.fillMaxSize()) {
                // A null or empty videoUrl falls back to the cover image, so items without a video
                // still fill the page.
                if (!item.videoUrl.isNullOrEmpty()) {
                    // The second argument is true only for the pager's current page, so
                    // neighbouring pages that stay composed are not marked current. The third
                    // argument forwards to viewModel.onVideoFirstPlayEnd.
                    VideoPlayerItem(item.videoUrl, pagerState.currentPage == page) { viewModel.onVideoFirstPlayEnd() }
                } else {
                    AsyncImage(model = item.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }

                // Right-hand actions: author and follow, like, comments
                Column(
                    Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The avatar has no click action on this screen.
                    AsyncImage(
                        model = item.header,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(CircleShape).background(Color.Gray),
                        contentScale = ContentScale.Crop
                    )
                    // The own-video check uses this page's item, while the label and colour come
                    // from the shared isAttention flag.
                    if (item.userUid != currentUserId) {
                        Text(
                            if (isAttention == 1) "已关注" else "关注",
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (isAttention == 1) Color(0x66FFFFFF) else OrangeColor)
                                .clickable { viewModel.toggleAttention(videoList[page]) }
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                    // The item is read from the list at tap time, not captured when the page
                    // composed.
                    Column(Modifier.clickable { viewModel.toggleLike(videoList[page]) }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            if (isLike == 1) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (isLike == 1) "已点赞" else "点赞",
                            tint = if (isLike == 1) Color(0xFFFF4D4F) else Color.White,
                            modifier = Modifier.size(34.dp)
                        )
                        Text(likeNum.toString(), color = Color.White, fontSize = 12.sp)
                    }
                    // The count shown is the view model's commentTotal, not a field of the item.
                    Column(Modifier.clickable { showComments = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("评论", color = Color.White, fontSize = 15.sp)
                        Text(commentTotal.toString(), color = Color.White, fontSize = 12.sp)
                    }
                }

                Column(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 80.dp, bottom = 40.dp)) {
                    Text("@" + (item.nickName ?: ""), color = Color.White, fontSize = 16.sp)
                    Text(item.text ?: "", modifier = Modifier.padding(top = 6.dp), color = Color.White, fontSize = 14.sp)
                }
            }
        }

        Icon(
            Icons.Default.ArrowBack, contentDescription = "返回", tint = Color.White,
            modifier = Modifier.statusBarsPadding().padding(12.dp).size(28.dp).clickable { onBack() }
        )

        // The gold widget: progress of the current round, the coin effect after a round, rounds left.
        Column(
            Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp).clickable { onGoWelfare() },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The ring shows only the current round's progress; the "金币" label sits centred
                // inside it.
                CircularProgressIndicator(progress = { timerProgress }, modifier = Modifier.size(52.dp), color = Color(0xFFFFC107), trackColor = Color(0x55FFFFFF))
                Text("金币", color = Color(0xFFFFC107), fontSize = 12.sp)
            }
            // The coin message replaces the remaining count while showCoinEffect is set, and a
            // negative goldRemain shows no count at all.
            if (showCoinEffect) Text("+${coinNum}金币", color = Color(0xFFFFC107), fontSize = 14.sp)
            else if (goldRemain >= 0) Text("剩${goldRemain}次", color = Color.White, fontSize = 11.sp)
        }

        if (showComments) {
            // The dim backdrop closes the sheet on any tap outside it.
            Box(
                Modifier.fillMaxSize().background(Color(0x66000000)).clickable { showComments = false }
            ) {
                // The sheet takes the bottom 60% of the screen. Its empty click handler, with no
                // indication, consumes taps so they never reach the backdrop and close the sheet.
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                ) {
                    Text("${commentTotal}条评论", modifier = Modifier.align(Alignment.CenterHorizontally).padding(12.dp), color = Color(0xFF333333), fontSize = 15.sp)
                    LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                        items(comments.size) { i ->
                            LaunchedEffect(i) {
                                // This uses the same last-row paging as the photo detail, through
                                // loadComments. The rows compose only while the sheet is open, so
                                // this trigger fires only then.
                                if (i == comments.size - 1) viewModel.loadComments()
                            }
                            FeaturedCommentItem(i, comments, commentListState)
                        }
                    }
                    // The field lives inside the sheet. Closing the sheet hides it, but the draft
                    // stays in commentText.
                    FeaturedCommentInput(commentText, { commentText = it }) {
                        viewModel.sendComment(
                            commentText,
                            onSuccess = { commentText = "" },
                            onError = { Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show() }
                        )
                    }
                }
            }
        }
    }
}

/** The comment field and its send button, shared by the video and photo details. */
@Composable
fun FeaturedCommentInput(text: String, onTextChange: (String) -> Unit, onSend: () -> Unit) {
    // A full-width white bar; the text field takes whatever width the send button leaves.
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // singleLine keeps the draft to one line.
        TextField(value = text, onValueChange = onTextChange, modifier = Modifier.weight(1f), placeholder = { Text("说点什么...") }, singleLine = true)
        // The button passes nothing to onSend. Each caller reads its own draft state, and nothing
        // is cleared here.
        Text(
            "发送",
            modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(16.dp)).background(OrangeColor).clickable { onSend() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
