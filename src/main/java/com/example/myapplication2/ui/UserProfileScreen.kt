/*
 * Shows another user's profile page and lets the reader follow them. Every field comes from a view
 * model keyed by userId, which is started with init once and fetches the album each time the album
 * tab is chosen. One LazyColumn holds the header card, the tabs, and either a two-column works
 * grid that pages itself or a three-column album grid. A fixed top bar and a follow button are
 * drawn over it in the same Box. Opening a work stores it in one of two detail states, and while
 * WorkDetail returns true the profile is not drawn.
 */
package com.example.myapplication2.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.FeaturedItemModel

/**
 * Another user's profile: info, counts, badges, works (with likes) and album, and follow.
 * [userId] is the user's id, [userUid] their uid.
 */
@Composable
fun UserProfileScreen(
    userId: String,
    userUid: String,
    onBack: () -> Unit,
    onGoWelfare: () -> Unit = {},
    viewModel: UserProfileViewModel = viewModel(key = "userProfile_$userId")
) {
    val info by viewModel.userInfo.collectAsState()
    val attentionCount by viewModel.attentionCount.collectAsState()
    val fansCount by viewModel.fansCount.collectAsState()
    val isAttention by viewModel.isAttention.collectAsState()
    val badgeList by viewModel.badgeList.collectAsState()
    val worksList by viewModel.worksList.collectAsState()
    val albumList by viewModel.albumList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    var albumTab by remember { mutableStateOf(false) }

    // Keyed on Unit, so init runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.init(userId, userUid) }
    // Reruns whenever albumTab changes, so every switch to the album tab fetches again; switching
    // back to works does nothing.
    LaunchedEffect(albumTab) { if (albumTab) viewModel.fetchAlbum() }
    val videoDetail = remember { mutableStateOf<FeaturedItemModel?>(null) }
    val photoDetail = remember { mutableStateOf<FeaturedItemModel?>(null) }
    // When WorkDetail returns true, the rest of the screen, including this screen's BackHandler,
    // is skipped for this pass.
    if (WorkDetail(videoDetail, photoDetail, onGoWelfare = onGoWelfare)) return
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The 52dp spacer plus status bar padding matches the height of the top bar drawn over
            // the list, so the first content row starts just below it.
            item(content = UserProfileListItems.statusBarSpacer)
            // While loading, the header and both grids are replaced by the spinner row.
            if (isLoading) {
                item(content = UserProfileListItems.loadingBox)
            } else {
                item {
                    Column(modifier = Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(
                                model = info?.header, contentDescription = "头像",
                                modifier = Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
                                contentScale = ContentScale.Crop
                            )
                            Column(modifier = Modifier.padding(start = 12.dp)) {
                                Text(info?.nickName ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                                Text("乐友号：${info?.uid ?: userUid}", fontSize = 13.sp, color = Color(0xFF999999))
                                // Joins gender, birth and place with " · " and drops whatever is
                                // missing. For example, gender "1" with a blank birth, province 广东
                                // and city 深圳 gives "男 · 广东深圳". A gender other than "1" or "2" is
                                // left out, and if every part is missing the line is empty.
                                Text(
                                    listOfNotNull(
                                        when (info?.gender) { "1" -> "男"; "2" -> "女"; else -> null },
                                        info?.birth?.takeIf { it.isNotBlank() },
                                        listOfNotNull(info?.province, info?.city).joinToString("").takeIf { it.isNotBlank() }
                                    ).joinToString(" · "),
                                    fontSize = 13.sp, color = Color(0xFF999999)
                                )
                            }
                        }
                        // isNullOrBlank is true for a null info, so the introduction stays hidden
                        // until it loads with text.
                        if (!info?.introduction.isNullOrBlank()) {
                            Text(info?.introduction ?: "", fontSize = 14.sp, color = Color(0xFF666666), modifier = Modifier.padding(top = 12.dp))
                        }
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                            // Three equal-weight columns; each number goes through a string
                            // template, and a missing charm value shows 0.
                            listOf("关注" to attentionCount, "粉丝" to fansCount, "魅力值" to (info?.charmValue ?: 0L)).forEach { (label, count) ->
                                Column(modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {}, horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("$count", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                                    Text(label, fontSize = 13.sp, color = Color(0xFF999999))
                                }
                            }
                        }
                        if (badgeList.isNotEmpty()) {
                            Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // A badge not yet earned (status 0) shows greyed.
                                badgeList.forEach { badge ->
                                    Text(
                                        badge.name ?: "",
                                        fontSize = 12.sp,
                                        color = if (badge.status == 1) Color(0xFFFF6404) else Color(0xFFBBBBBB),
                                        modifier = Modifier.background(Color(0xFFF5F6FA), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                item { WorksAlbumTabs("照片", albumTab, Modifier.padding(top = 12.dp)) { albumTab = it } }
                if (!albumTab) {
                    // Works are paired into rows of two, so 5 works give rows of 2, 2 and 1.
                    val rows = worksList.chunked(2)
                    if (rows.isEmpty()) item(content = UserProfileListItems.emptyDynamicsPlaceholder)
                    items(rows.size) { index ->
                        LaunchedEffect(index) { if (index == rows.size - 1) viewModel.fetchWorks() }
                        Row(
                            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            rows[index].forEach { item ->
                                Box(modifier = Modifier.weight(1f).aspectRatio(4f / 3f)) {
                                    // The liked work's position is found with indexOf, which
                                    // returns the first entry equal to it. Work type "1" opens the
                                    // photo detail and "2" the video detail; tapping any other
                                    // type does nothing.
                                    MineWorkCard(item = item, onToggleLike = { viewModel.toggleLike(worksList.indexOf(it)) }, onOpenWork = { when (it.workType) { "1" -> photoDetail.value = it; "2" -> videoDetail.value = it } })
                                }
                            }
                            // An empty weighted Box fills the missing second cell, so a lone card
                            // keeps half the width instead of stretching.
                            if (rows[index].size == 1) Box(modifier = Modifier.weight(1f))
                        }
                    }
                } else {
                    if (albumList.isEmpty()) item(content = UserProfileListItems.emptyPhotosPlaceholder)
                    val rows = albumList.chunked(3)
                    items(rows.size) { index ->
                        Row(
                            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            rows[index].forEach { pic ->
                                AsyncImage(
                                    model = pic.picUrl, contentDescription = null,
                                    modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)),
                                    contentScale = ContentScale.Crop
                                )
                            }
                            // Pads short rows to three cells. For example, 7 pictures give rows of
                            // 3, 3 and 1, and the last row gets two empty boxes so its picture
                            // keeps a third of the width.
                            repeat(3 - rows[index].size) { Box(modifier = Modifier.weight(1f)) }
                        }
                    }
                }
            }
            // Keeps the last rows from ending under the floating follow button, which takes 46dp
            // plus 16dp padding on each side above the navigation bar.
            item(content = UserProfileListItems.bottomSpacer)
        }

        // Drawn after the LazyColumn in the same Box, so it stays on top while the list scrolls
        // under it.
        Box(modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(52.dp).padding(horizontal = 16.dp)) {
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            Text(info?.nickName ?: "", modifier = Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // Any non-zero isAttention counts as following, which turns the button grey with 已关注; zero
        // shows the orange follow button. A tap only calls toggleAttention, and the button's look
        // changes once the flow emits.
        Button(
            onClick = { viewModel.toggleAttention() },
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp).fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(23.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (isAttention != 0) Color(0xFFCCCCCC) else Color(0xFFFF6404))
        ) {
            Text(if (isAttention != 0) "已关注" else "+ 关注", fontSize = 16.sp)
        }
    }
}

/** The text of an empty list. */
@Composable
fun EmptyPlaceholder(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
        Text(text, fontSize = 14.sp, color = Color(0xFF999999))
    }
}
