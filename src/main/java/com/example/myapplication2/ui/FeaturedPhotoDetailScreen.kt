/*
 * Shows one picture or text post and lets the viewer like it, follow its author, and read, page
 * and send comments. FeaturedPhotoDetailScreen asks a FeaturedPhotoDetailViewModel scoped to this
 * opening to load by post id, and reads every field as "detail, else card", so nothing waits on
 * the network to appear. Comments page in as their last row composes. Taps on follow, like and
 * send go straight to the view model. WorkDetail sits above such screens: a caller passes it two
 * holders, and whichever holds a work decides which detail covers the caller.
 */
package com.example.myapplication2.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.StorageManager

/**
 * A featured picture (or text) post: its pictures, text, comments and the comment field, with
 * like and follow. Until the detail arrives the card's own fields show.
 */
@Composable
fun FeaturedPhotoDetailScreen(
    photo: FeaturedItemModel,
    userId: String,
    onBack: () -> Unit,
    onGoWelfare: () -> Unit = {}
) = ScopedViewModels {
    // viewModel() resolves against the store ScopedViewModels provides, so this instance belongs
    // to this opening alone and is cleared when the screen leaves composition.
    val viewModel: FeaturedPhotoDetailViewModel = viewModel()
    LaunchedEffect(photo.id) {
        // Keyed on the post id, so init runs once per opening and again only if a different post
        // is passed in. A card without a workType is sent as "1", the photo type.
        viewModel.init(photo.id, userId, photo.workType ?: "1")
    }
    val detail by viewModel.detail.collectAsState()
    // The State holder itself is kept, not just its value, because FeaturedCommentItem below is
    // given the holder.
    val commentsState = viewModel.comments.collectAsState()
    val comments = commentsState.value
    // The draft lives here rather than in the view model. Only sendComment's onSuccess callback
    // clears it.
    var commentText by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Read once for this composition. With no stored user the id is empty, which compares unequal
    // to any non-empty author id.
    val currentUserId = remember { StorageManager.getUserInfo()?.uid ?: "" }
    // The author's avatar opens the author's profile in place of the detail.
    var showAuthor by remember { mutableStateOf(false) }
    // While the profile shows, the early return skips everything below, including this screen's
    // BackHandler, so back handling is left to UserProfileScreen. Its onBack brings the detail
    // back.
    if (showAuthor) {
        UserProfileScreen(userId = userId, userUid = userId, onBack = { showAuthor = false }, onGoWelfare = onGoWelfare)
        return@ScopedViewModels
    }
    BackHandler(onBack = onBack)

    // Picture URLs come from the detail's upload list with blank entries dropped. Only if none
    // remain does one fallback apply: the detail's picUrl, or the card's when the detail has none,
    // then the card's coverUrl. For example, uploads ["a", ""] give ["a"]. No uploads, a detail
    // picUrl of "" and coverUrl "c" give ["c"], because an empty but non-null detail picUrl hides
    // the card's picUrl. With nothing usable the list is empty and no pager is drawn.
    val pictures = detail?.uploadFileList?.mapNotNull { it.picUrl?.takeIf { url -> url.isNotBlank() } }.orEmpty()
        .ifEmpty { listOfNotNull((detail?.picUrl ?: photo.picUrl)?.takeIf { it.isNotBlank() } ?: photo.coverUrl?.takeIf { it.isNotBlank() }) }
    // A value of 1 means liked or followed for every label, colour and icon below; any other
    // value, including null, shows the unset look.
    val isLike = detail?.isLike ?: photo.isLike
    val isAttention = detail?.isAttention ?: photo.isAttention

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = Color(0xFF333333), modifier = Modifier.size(26.dp).clickable { onBack() })
            Spacer(Modifier.width(8.dp))
            AsyncImage(
                model = detail?.header ?: photo.header,
                contentDescription = "作者头像",
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFEEEEEE)).clickable { showAuthor = true },
                contentScale = ContentScale.Crop
            )
            Text(detail?.nickName ?: photo.nickName ?: "", modifier = Modifier.weight(1f).padding(start = 8.dp), color = Color(0xFF333333), fontSize = 15.sp)
            // The follow control is hidden when the author is the logged-in user.
            if (userId != currentUserId) {
                Text(
                    if (isAttention == 1) "已关注" else "关注",
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isAttention == 1) Color(0xFFEEEEEE) else OrangeColor)
                        .clickable { viewModel.toggleAttention() }
                        .padding(horizontal = 14.dp, vertical = 5.dp),
                    color = if (isAttention == 1) Color(0xFF999999) else Color.White,
                    fontSize = 13.sp
                )
            }
        }

        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            // A text-only post, with no usable picture, skips the pager item entirely.
            if (pictures.isNotEmpty()) {
                item {
                    // pageCount is read through a lambda, so the pager follows the picture list
                    // when the loaded detail replaces the card's single fallback.
                    val pagerState = rememberPagerState(pageCount = { pictures.size })
                    Box(Modifier.fillMaxWidth().height(360.dp).background(Color(0xFFF5F5F5))) {
                        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                            AsyncImage(model = pictures[page], contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                        // The badge counts from 1: on the first of three pictures currentPage is 0
                        // and it reads "1/3".
                        Text(
                            "${pagerState.currentPage + 1}/${pictures.size}",
                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x66000000)).padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            item {
                Text(detail?.text ?: photo.text ?: "", modifier = Modifier.padding(top = 12.dp), color = Color(0xFF1B1B1B), fontSize = 16.sp)
                // The creation time has no card fallback, so this line stays blank until the
                // detail arrives.
                Text(detail?.createTime ?: "", modifier = Modifier.padding(top = 6.dp), color = Color(0xFF999999), fontSize = 12.sp)
                Text(
                    "共${detail?.commentNum ?: photo.commentNum}条评论",
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            items(comments.size) { i ->
                LaunchedEffect(i) {
                    // Paging is driven by composition: when the row at the last index first
                    // composes, fetchComments asks for more. With 20 comments, row 19 triggers it;
                    // once the list grows, the new last index triggers the next call. Keying on
                    // the index stops a row from refetching on every recomposition.
                    if (i == comments.size - 1) viewModel.fetchComments()
                }
                FeaturedCommentItem(i, comments, commentsState)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The send callback reads this screen's draft. The field only reports edits back
                // through the setter.
                FeaturedCommentInput(commentText, { commentText = it }) {
                    viewModel.sendComment(
                        commentText,
                        onSuccess = { commentText = "" },
                        onError = { Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show() }
                    )
                }
            }
            // The whole icon-and-count column is the tap target for toggleLike. The heart and the
            // count then read detail first and card second, like the rest of the screen.
            Column(Modifier.padding(end = 12.dp).clickable { viewModel.toggleLike() }, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    if (isLike == 1) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isLike == 1) "已点赞" else "点赞",
                    tint = if (isLike == 1) Color(0xFFFF4D4F) else Color(0xFF999999),
                    modifier = Modifier.size(26.dp)
                )
                Text((detail?.likeNum ?: photo.likeNum).toString(), color = Color(0xFF666666), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows the detail of the work a tap put in [video] or [photo] (video first); back clears it and
 * calls [onClose]. Returns whether a detail shows, so that the caller draws nothing else.
 */
@Composable
fun WorkDetail(
    video: MutableState<FeaturedItemModel?>,
    photo: MutableState<FeaturedItemModel?>,
    onClose: () -> Unit = {},
    onGoWelfare: () -> Unit = {}
): Boolean {
    // When both holders are set, the photo stays hidden until the video is closed, since only one
    // detail composes at a time.
    video.value?.let {
        // Topic, order and sort are passed as empty strings. The viewer's id comes from the stored
        // user, or is empty when there is none.
        FeaturedVideoDetailScreen(
            video = it, currentTopicId = "", featuredOrder = "", featuredSort = "",
            currentUserId = StorageManager.getUserInfo()?.uid ?: "",
            onBack = { video.value = null; onClose() }, onGoWelfare = onGoWelfare
        )
        // Returning true tells the caller to stop drawing its own content for this frame.
        return true
    }
    photo.value?.let {
        // The work's userUid is used as the author id, so the follow check and the avatar's
        // profile both refer to the poster.
        FeaturedPhotoDetailScreen(photo = it, userId = it.userUid, onBack = { photo.value = null; onClose() }, onGoWelfare = onGoWelfare)
        return true
    }
    // Neither holder is set, so the caller draws its normal screen.
    return false
}
