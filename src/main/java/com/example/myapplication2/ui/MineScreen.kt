package com.example.myapplication2.ui

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import com.example.myapplication2.network.AlbumPicItem
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.StorageManager
import java.io.File

/**
 * The 我的 tab: the user's header and counts, the entries to the pages under it, the works and
 * album tabs, and logout. A page opened from here replaces the tab until its back.
 */
@Composable
fun MineScreen(
    onLogout: () -> Unit,
    onEnterSubPage: () -> Unit = {},
    onExitSubPage: () -> Unit = {},
    onGoWelfare: () -> Unit = {},
    viewModel: MineViewModel = viewModel()
) {
    val context = LocalContext.current
    var subPage by remember { mutableStateOf("") }
    val photoDetailTarget = remember { mutableStateOf<FeaturedItemModel?>(null) }
    val videoDetailTarget = remember { mutableStateOf<FeaturedItemModel?>(null) }
    val openSubPage = { page: String -> subPage = page; onEnterSubPage() }
    val closeSubPage = { subPage = ""; onExitSubPage() }
    // A watched video or drama reopens its collection: (drama?, collection id, video id).
    var collectionTarget by remember { mutableStateOf<Triple<Boolean, String, String>?>(null) }

    if (WorkDetail(videoDetailTarget, photoDetailTarget, onClose = onExitSubPage, onGoWelfare = onGoWelfare)) return
    collectionTarget?.let { (drama, cid, videoId) ->
        val back = { collectionTarget = null }
        if (drama) DramaCollectionScreen(cid, videoId, onBack = back) else CollectionScreen(cid, videoId, onBack = back)
        return
    }
    when (subPage) {
        "earnings" -> {
            EarningsScreen(onBack = closeSubPage)
            return
        }
        "team" -> {
            MyTeamScreen(onBack = closeSubPage, onGoIncome = { subPage = "income" })
            return
        }
        "income" -> {
            MyIncomeScreen(onBack = { subPage = "team" })
            return
        }
        "edit" -> {
            EditProfileScreen(onBack = { closeSubPage(); viewModel.onReturnFromEditProfile() })
            return
        }
        "history" -> {
            BackHandler(onBack = closeSubPage)
            WatchHistoryScreen(
                onBack = closeSubPage,
                onGoCollection = { collectionId, workId -> collectionTarget = Triple(false, collectionId, workId) },
                onGoDramaCollection = { collectionId, workId -> collectionTarget = Triple(true, collectionId, workId) }
            )
            return
        }
        "publish" -> {
            PublishScreen(onBack = closeSubPage, onPublished = { closeSubPage(); viewModel.refreshWorks() })
            return
        }
        "attention" -> {
            MessageNotifyScreen(5, onBack = closeSubPage)
            return
        }
    }

    val header by viewModel.userHeader.collectAsState()
    val nickName by viewModel.userNickName.collectAsState()
    val uid by viewModel.userUid.collectAsState()
    val attentionCount by viewModel.attentionCount.collectAsState()
    val fansCount by viewModel.fansCount.collectAsState()
    val charmValue by viewModel.charmValue.collectAsState()
    val userWorks by viewModel.userWorks.collectAsState()
    val isWorksLoading by viewModel.isWorksLoading.collectAsState()
    val albumList = viewModel.albumList.collectAsState()
    val isAlbumLoading by viewModel.isAlbumLoading.collectAsState()
    val albumUploadCount = viewModel.albumUploadCount.collectAsState()
    val albumToast by viewModel.albumToast.collectAsState()
    var albumTab by remember { mutableStateOf(false) }
    val albumPreviewIndex = remember { mutableStateOf<Int?>(null) }
    val albumDeleteTarget = remember { mutableStateOf<AlbumPicItem?>(null) }
    val albumImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.uploadAlbumImages(uris.map { copyPickedImage(context, it, "album_") })
    }

    LaunchedEffect(Unit) { viewModel.onPageReady(); viewModel.fetchCountNums() }
    LaunchedEffect(albumTab) { if (albumTab) viewModel.onAlbumTabSelected() }
    LaunchedEffect(albumToast) {
        albumToast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearAlbumToast()
        }
    }

    val workRows = userWorks.chunked(2)
    val albumRows = (listOf<AlbumPicItem?>(null) + albumList.value).chunked(3)

    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        item {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = header,
                        contentDescription = "头像",
                        modifier = Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
                        contentScale = ContentScale.Crop
                    )
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(nickName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                        Text("乐友号：$uid", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 4.dp))
                        Text("魅力值 $charmValue", fontSize = 13.sp, color = Color(0xFFFF6404), modifier = Modifier.padding(top = 4.dp))
                    }
                    Text("编辑资料", fontSize = 13.sp, color = Color(0xFF666666), modifier = Modifier.clickable { openSubPage("edit") })
                }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                    MineCount("关注", attentionCount) { openSubPage("attention") }
                    MineCount("粉丝", fansCount)
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
        item {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                MineEntry("观看记录") { openSubPage("history") }
                MineEntry("发布动态") { openSubPage("publish") }
                MineEntry("我的福利", onGoWelfare)
                MineEntry("我的收益") { openSubPage("earnings") }
                MineEntry("我的团队") { openSubPage("team") }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
        item { WorksAlbumTabs("相册", albumTab, Modifier) { albumTab = it } }
        if (!albumTab) {
            if (userWorks.isEmpty() && isWorksLoading) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
                        // Fixed 200dp height with a 32dp spinner, centred in the same box size as the empty
                        // state so the two can swap without a jump.
                        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
                    }
                }
            } else if (userWorks.isEmpty()) {
                item {
                    // 空状态：图片加提示文字
                    Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // contentDescription is null, so accessibility services skip this image as
                            // decorative and the text below carries the message.
                            AsyncImage(model = "https://images.example/buy/shz.png", contentDescription = null, modifier = Modifier.size(80.dp))
                            Text(text = "还没有动态，快去发布吧", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 12.dp).clickable { openSubPage("publish") })
                        }
                    }
                }
            } else {
                items(workRows.size) { index ->
                    // Reaching the last row asks for the next page.
                    LaunchedEffect(index) { if (index == workRows.size - 1) viewModel.fetchUserWorks() }
                    MineWorksRow(workRows, viewModel, onEnterSubPage, photoDetailTarget, videoDetailTarget, index)
                }
                if (isWorksLoading) {
                    item {
                        Box(modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp), contentAlignment = Alignment.Center) {
                            // No fixed height here: the box is only the 24dp spinner plus 12dp padding on each
                            // side, 48dp tall in total.
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        } else if (albumList.value.isEmpty() && isAlbumLoading) {
            item {
                Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
                }
            }
        } else {
            items(albumRows.size) { index ->
                MineAlbumRow(albumRows, albumRows, albumUploadCount, albumImagePicker, albumList, albumPreviewIndex, albumDeleteTarget, index)
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
        item {
            Text(
                "退出登录",
                modifier = Modifier.fillMaxWidth().background(Color.White).clickable { onLogout() }.padding(vertical = 14.dp),
                color = Color(0xFFFF4444),
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    albumPreviewIndex.value?.let { index ->
        albumList.value.getOrNull(index)?.let { pic ->
            Dialog(onDismissRequest = { albumPreviewIndex.value = null }) {
                AsyncImage(
                    model = pic.picUrl,
                    contentDescription = "预览",
                    modifier = Modifier.fillMaxWidth().clickable { albumPreviewIndex.value = null },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    albumDeleteTarget.value?.let { pic ->
        AlertDialog(
            onDismissRequest = { albumDeleteTarget.value = null },
            title = { Text("确认删除", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = { Text("确认删除这张照片吗？", fontSize = 14.sp, color = Color(0xFF666666)) },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteAlbumPic(pic); albumDeleteTarget.value = null }) {
                    Text("删除", color = Color(0xFFFF4444), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { albumDeleteTarget.value = null }) {
                    Text("取消", color = Color(0xFF666666))
                }
            }
        )
    }
}

@Composable
private fun RowScope.MineCount(label: String, count: Int, onClick: () -> Unit = {}) {
    Column(modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {}.clickable { onClick() }, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$count", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
        Text(label, fontSize = 13.sp, color = Color(0xFF999999))
    }
}

/** The 动态 tab and the album tab ([albumTitle]) over a profile's works or album; [albumTab] selects the second. */
@Composable
internal fun WorksAlbumTabs(albumTitle: String, albumTab: Boolean, modifier: Modifier, onSelect: (Boolean) -> Unit) {
    Row(modifier = modifier.fillMaxWidth().background(Color.White).padding(vertical = 12.dp)) {
        listOf("动态", albumTitle).forEachIndexed { i, title ->
            val selected = albumTab == (i == 1)
            Text(
                title,
                modifier = Modifier.weight(1f).clickable { onSelect(i == 1) },
                color = if (selected) Color(0xFF333333) else Color(0xFF999999),
                fontSize = if (selected) 16.sp else 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun MineEntry(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 15.sp, color = Color(0xFF333333))
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFBBBBBB))
    }
}

/** Copies a picked image into the app's cache, keeping its type as the name's extension: the uploads read local files. */
internal fun copyPickedImage(context: Context, uri: Uri, prefix: String): String {
    val ext = context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
    val file = File(context.cacheDir, prefix + System.nanoTime() + if (ext.isNullOrEmpty()) "" else ".$ext")
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file.absolutePath
}

/**
 * Draws one lazy-list row whose works sit side by side at equal weight.
 */
@Composable
private fun LazyItemScope.MineWorksRow(
    items: List<List<FeaturedItemModel>>,
    viewModel: MineViewModel,
    onEnterSubPage: () -> Unit,
    photoDetailTarget: MutableState<FeaturedItemModel?>,
    videoDetailTarget: MutableState<FeaturedItemModel?>,
    index: Int,
) {
    val pair = items[index]
    // A rotated cover anywhere in the row switches all cells to portrait 3:4
    val ratio = if (pair.any { it.coverRotate == "1" }) 3f / 4f else 4f / 3f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        pair.forEach { item ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(ratio),
                contentAlignment = Alignment.TopStart,
            ) {
                // A workType other than "1" or "2" ignores the click; known types set their
                // target before onEnterSubPage runs.
                MineWorkCard(
                    item = item,
                    onToggleLike = { viewModel.toggleUserWorkLike(it) },
                    onOpenWork = { clicked ->
                        when (clicked.workType) {
                            "1" -> {
                                photoDetailTarget.value = clicked
                                onEnterSubPage()
                            }

                            "2" -> {
                                videoDetailTarget.value = clicked
                                onEnterSubPage()
                            }
                        }
                    },
                )
            }
        }
        // A one-item row gets an empty filler cell of equal weight and ratio, so the lone card
        // keeps half the width.
        if (pair.size == 1) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(ratio),
            )
        }
    }
}

/** One work: its cover (or its text), and its like count, which toggles the like; texts on a cover are white. */
@Composable
internal fun MineWorkCard(
    item: FeaturedItemModel,
    onToggleLike: (FeaturedItemModel) -> Unit,
    onOpenWork: (FeaturedItemModel) -> Unit,
) {
    val onCover = !item.coverUrl.isNullOrBlank()
    Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)).clickable { onOpenWork(item) }) {
        AsyncImage(model = item.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (!item.text.isNullOrBlank()) {
            Text(
                item.text,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 8.dp, end = 56.dp, bottom = 8.dp),
                color = if (onCover) Color.White else Color(0xFF333333), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            modifier = Modifier.align(Alignment.BottomEnd).clickable { onToggleLike(item) }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (item.isLike == 1) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = if (item.isLike == 1) "取消点赞" else "点赞",
                modifier = Modifier.size(16.dp),
                tint = if (item.isLike == 1) Color(0xFFFF4444) else if (onCover) Color.White else Color(0xFF666666)
            )
            Text("${item.likeNum}", fontSize = 12.sp, color = if (onCover) Color.White else Color(0xFF666666))
        }
    }
}

// One album grid row of up to three cells; a null entry is the add-photo slot.
@Composable
private fun LazyItemScope.MineAlbumRow(
    items: List<List<AlbumPicItem?>>,
    albumRows: List<List<AlbumPicItem?>>,
    albumUploadCount: State<Int>,
    albumImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    albumList: State<List<AlbumPicItem>>,
    albumPreviewIndex: MutableState<Int?>,
    albumDeleteTarget: MutableState<AlbumPicItem?>,
    index: Int
) {
    // Top and bottom padding go only on the first and last rows, so the grid reads as one white
    // card; the 8dp bottom padding on each cell spaces the rows apart.
    val rowItems = items[index]; val isFirst = index == 0; val isLast = index == albumRows.lastIndex; Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp).padding(top = if (isFirst) 12.dp else 0.dp).padding(bottom = if (isLast) 12.dp else 0.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { rowItems.forEach { item -> if (item == null) { Box(modifier = Modifier.weight(1f).aspectRatio(1f).padding(bottom = 8.dp).background(Color(0xFFF5F6FA), RoundedCornerShape(8.dp)).border(1.dp, Color(0xFF8A8A8A), RoundedCornerShape(8.dp)).clickable(onClick = { if (albumUploadCount.value <= 0) albumImagePicker.launch("image/*") }), contentAlignment = Alignment.Center) { if (albumUploadCount.value > 0) { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp) } else { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text("+", color = Color(0xFFFF6404), fontSize = 28.sp, fontWeight = FontWeight.Light); Text("选择照片", color = Color(0xFF515151), fontSize = 11.sp) } } } } else { val globalIndex = albumList.value.indexOf(item); Box(modifier = Modifier.weight(1f).aspectRatio(1f).padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) { AsyncImage(model = item.picUrl, contentDescription = null, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)).clickable(onClick = { albumPreviewIndex.value = globalIndex }), contentScale = ContentScale.Crop); Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).background(Color(0x99000000), CircleShape).clickable(onClick = { albumDeleteTarget.value = item }), contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Default.Close, contentDescription = "删除", modifier = Modifier.size(14.dp), tint = Color.White) } } } }; repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) } }
}
