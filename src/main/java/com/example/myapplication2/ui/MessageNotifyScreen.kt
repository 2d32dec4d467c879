/*
 * Drives one notice list and the work details it can open. MessageNotifyScreen first lets
 * WorkDetail take over when a like or comment row has set a target. Otherwise it collects the four
 * lists and the loading flag from a scoped MessageNotifyViewModel and draws the list that matches
 * type. More pages are requested as the list scrolls near its end. Unfollowing goes through a
 * confirmation: pending uid (and, for fans, index) plus a dialog flag are held here, and the
 * dialog's confirm calls the view model.
 */
package com.example.myapplication2.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.FansItemModel
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.StorageManager

/**
 * One notice list: likes (type 1), comments (2), fans (3) or the users followed (5). A like or
 * comment row opens its work's video or photo detail. Each opening has view models of its own, so it loads afresh.
 */
@Composable
fun MessageNotifyScreen(
    type: Int,
    onBack: () -> Unit,
    onGoWelfare: () -> Unit = {}
) = ScopedViewModels {
    // Resolved against this screen's own scope, so each opening gets a new view model.
    val viewModel: MessageNotifyViewModel = viewModel()
    // Both targets are remembered above the early return, so they stay in place while a detail
    // covers the list.
    val videoDetailTarget = remember { mutableStateOf<FeaturedItemModel?>(null) }
    val photoDetailTarget = remember { mutableStateOf<FeaturedItemModel?>(null) }
    // While a detail shows, nothing below composes. The list, its scroll state and the init effect
    // leave composition, so on return the scroll position starts over and init(type) runs again.
    if (WorkDetail(videoDetailTarget, photoDetailTarget, onGoWelfare = onGoWelfare)) return@ScopedViewModels

    val likeList by viewModel.likeList.collectAsState()
    val commentList by viewModel.commentList.collectAsState()
    val fansList by viewModel.fansList.collectAsState()
    val attentionList by viewModel.attentionList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Pending fans unfollow: the row index and uid waiting for confirmation, and whether the
    // dialog is up. FansItemContent receives all three.
    val pendingUnfollowIndex = remember { mutableStateOf<Int?>(null) }
    val pendingUnfollowUid = remember { mutableStateOf<String?>(null) }
    val showUnfollowDialog = remember { mutableStateOf(false) }
    // The followed-users list keeps its own pending uid and flag, so the two dialogs never share a
    // target.
    val pendingUnfollowAttentionUid = remember { mutableStateOf<String?>(null) }
    val showUnfollowAttentionDialog = remember { mutableStateOf(false) }

    // Row content objects are rebuilt only when their list changes, so the same object is reused
    // across other recompositions.
    val likeItemContent = remember(likeList) { LikeCommentItemContent(likeList, videoDetailTarget, photoDetailTarget) }
    val fansItemContent = remember(fansList) {
        FansItemContent(fansList, viewModel, pendingUnfollowIndex, pendingUnfollowUid, showUnfollowDialog)
    }

    val listState = rememberLazyListState()
    // Keyed on type, so a new type sets the view model up again for that list.
    LaunchedEffect(type) { viewModel.init(type) }
    // The next page loads when the list is scrolled near its end.
    LaunchedEffect(listState) {
        // Emits the last visible index with the total row count, and the total includes the
        // empty-view and loading rows. A fetch fires when the last visible row is within the final
        // two. For example, with 20 rows a last visible index of 18 gives 18 >= 18 and fetchList
        // runs, while 17 does not. An idle empty list (index 0, total 1) also passes. snapshotFlow
        // skips repeats of the same pair, so a list that isn't moving does not refetch.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount }
            .collect { (last, total) -> if (last != null && last >= total - 2) viewModel.fetchList() }
    }
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            // Types other than 1 to 3, including 5, fall through to the followed-users title and
            // list.
            Text(
                text = when (type) { 1 -> "点赞"; 2 -> "评论"; 3 -> "粉丝"; else -> "关注" },
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF333333),
                fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
        }

        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            when (type) {
                1 -> {
                    // The empty view shows only after loading ends, so a first load shows the
                    // spinner and not the empty message.
                    if (likeList.isEmpty() && !isLoading) item(content = emptyLikes)
                    // Each row delegates to the remembered likeItemContent with the lazy item
                    // scope and the index.
                    items(likeList.size) { likeItemContent(this, it) }
                }
                2 -> {
                    if (commentList.isEmpty() && !isLoading) item(content = emptyComments)
                    items(commentList.size) { index ->
                        val item = commentList[index]
                        // remember(item) keeps one click object per row for as long as that item
                        // stays equal.
                        val onItemClick = remember(item) {
                            CommentItemClick(item, videoDetailTarget, photoDetailTarget)
                        }
                        LikeCommentItem(
                            header = item.header,
                            nickName = item.nickName,
                            timeText = item.diffDec,
                            isRead = item.isRead,
                            actionText = item.comment ?: "",
                            coverUrl = item.picUrl,
                            quoteText = item.text,
                            onItemClick = onItemClick
                        )
                    }
                }
                3 -> {
                    if (fansList.isEmpty() && !isLoading) item(content = emptyFans)
                    items(fansList.size) { fansItemContent(this, it) }
                }
                else -> {
                    if (attentionList.isEmpty() && !isLoading) item(content = emptyFollows)
                    items(attentionList.size) { index ->
                        val item = attentionList[index]
                        // The follow button is cached per row the same way, and it is given the
                        // row plus the pending uid and dialog flag.
                        val onFollowClick = remember(item) {
                            FansUnfollowAttentionClick(item, pendingUnfollowAttentionUid, showUnfollowAttentionDialog)
                        }
                        // Every row here is a user the viewer follows, so followed is always true.
                        // Mutual follows read "互相关注", others "已关注".
                        FansItem(item = item, onFollowClick = onFollowClick, followed = true, followedText = if (item.isMutual == "1") "互相关注" else "已关注")
                    }
                }
            }
            // The spinner row comes after whatever rows the type drew, including below an existing
            // list while the next page loads.
            if (isLoading) item(content = loadingIndicator)
        }
    }

    // The flag is cleared before the call. With nothing pending, unfollowFan gets an empty uid and
    // index -1.
    if (showUnfollowDialog.value) {
        UnfollowDialog(
            onConfirm = {
                showUnfollowDialog.value = false
                viewModel.unfollowFan(pendingUnfollowUid.value ?: "", pendingUnfollowIndex.value ?: -1)
            },
            onDismiss = { showUnfollowDialog.value = false }
        )
    }
    // Same for followed users, which carry only a uid.
    if (showUnfollowAttentionDialog.value) {
        UnfollowDialog(
            onConfirm = {
                showUnfollowAttentionDialog.value = false
                viewModel.unfollowAttention(pendingUnfollowAttentionUid.value ?: "")
            },
            onDismiss = { showUnfollowAttentionDialog.value = false }
        )
    }
}

/** Opens the work of a like or comment notice: a video ("2") or a photo ("1") detail. */
fun openNoticeWork(
    videoDetailTarget: MutableState<FeaturedItemModel?>,
    photoDetailTarget: MutableState<FeaturedItemModel?>,
    worksId: String?,
    workType: String?,
    userUid: String?,
    picUrl: String?
) {
    // Only the fields a detail needs to start are filled: id, type, author, and the notice picture
    // as both cover and picUrl. A missing userUid becomes an empty string.
    val work = FeaturedItemModel(worksId = worksId, workType = workType, userUid = userUid ?: "", coverUrl = picUrl, picUrl = picUrl)
    // A null or other workType sets neither holder, so the tap opens nothing.
    when (workType) {
        "2" -> videoDetailTarget.value = work
        "1" -> photoDetailTarget.value = work
    }
}

/**
 * One like or comment notice row. The whole row is the tap target, and the quote and the cover are
 * drawn only when they are not blank.
 */
@Composable
fun LikeCommentItem(
    header: String?,
    nickName: String?,
    timeText: String?,
    isRead: Int,
    actionText: String,
    coverUrl: String?,
    quoteText: String?,
    onItemClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onItemClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = header,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(nickName ?: "", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // An unread notice carries a red dot.
                if (isRead == 0) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(6.dp).background(Color(0xFFFF3E3E), CircleShape))
                }
            }
            Text(actionText, color = Color(0xFF333333), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            if (!quoteText.isNullOrBlank()) {
                Text(
                    quoteText,
                    color = Color(0xFF979797),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .background(Color(0xFFF3F3F5), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            Text(timeText ?: "", color = Color(0xFFABABAB), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.size(60.dp).clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * A user row with a follow button. The defaults suit the fans list: a row counts as followed only
 * when isMutual is "1" and then reads "互相关注". An unfollowed row shows a filled "回关" button.
 */
@Composable
fun FansItem(
    item: FansItemModel,
    onFollowClick: () -> Unit,
    followed: Boolean = item.isMutual == "1",
    followedText: String = "互相关注"
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.header,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(item.nickName ?: "", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(item.createTime ?: "", color = Color(0xFFABABAB), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // A followed row draws an outline, any other a filled background. clip comes first so the
        // ripple stays inside the rounded shape.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(15.dp))
                .then(
                    if (followed) Modifier.border(1.dp, Color(0xFFD8D8D8), RoundedCornerShape(15.dp))
                    else Modifier.background(Color(0xFFFF6404))
                )
                .clickable { onFollowClick() }
                .padding(horizontal = 14.dp, vertical = 5.dp)
        ) {
            Text(
                if (followed) followedText else "回关",
                color = if (followed) Color(0xFF979797) else Color.White,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Empty-state block: a fixed remote image over the message, pushed 120dp down from the top of the
 * list.
 */
@Composable
fun NotifyEmptyView(message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 120.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = "https://cdn.example/buy/nonenews.jpg",
            contentDescription = null,
            modifier = Modifier.size(200.dp, 150.dp),
            contentScale = ContentScale.Fit
        )
        Text(message, color = Color(0xFFABABAB), fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/**
 * A tap outside and the cancel button both call onDismiss. Closing the dialog on confirm is left
 * to onConfirm.
 */
@Composable
private fun UnfollowDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text("确定不再关注该用户吗？") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定", color = Color(0xFFFF6404)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF979797)) } }
    )
}

/*
 * Shared composable list items for the message notification screen:
 * empty-state views for each tab and a loading indicator.
 */

/**
 * Each lambda is stored once as a property, so every list using it receives the same instance
 * rather than a new lambda per composition.
 */
val emptyLikes: @Composable LazyItemScope.() -> Unit = {
    NotifyEmptyView(message = "暂无点赞")
}

/**
 * Shown for type 2 when its list is empty and nothing is loading.
 */
val emptyComments: @Composable LazyItemScope.() -> Unit = {
    NotifyEmptyView(message = "暂无评论")
}

/**
 * Used for type 5 and for any type not otherwise listed.
 */
val emptyFollows: @Composable LazyItemScope.() -> Unit = {
    NotifyEmptyView(message = "暂无关注")
}

/**
 * Used for type 3.
 */
val emptyFans: @Composable LazyItemScope.() -> Unit = {
    NotifyEmptyView(message = "暂无粉丝")
}

/**
 * Full width with centered content keeps the 24dp spinner mid-row instead of at the item's
 * start edge.
 */
val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Fixed color, not taken from the theme.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color(0xFFFF6404),
            strokeWidth = 2.dp
        )
    }
}
