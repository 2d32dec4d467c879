/*
 * Shows a two-tab watch history page, short videos at index 0 and short dramas at index 1. Each
 * tab's list and loading flag come from the view model's state flows, and the view model is asked
 * for more rows when the user scrolls near the end. Each tab keeps its own LazyListState, so its
 * scroll position is kept across tab switches, and tab clicks also notify the view model. Both
 * tabs render through one private list composable, which shows either an empty placeholder or a
 * lazy list of cards with a loading footer.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.example.myapplication2.network.WatchLogItem

@Composable
fun WatchHistoryScreen(
    onBack: () -> Unit,
    onGoCollection: (collectionId: String, workId: String) -> Unit,
    onGoDramaCollection: (collectionId: String, workId: String) -> Unit,
    viewModel: WatchHistoryViewModel = viewModel()
) {
    // Tab index: 0 selects the video list and 1 the drama list. It matches the order of tabs below
    // and indexes tabPositions for the indicator.
    var selectedTab by remember { mutableStateOf(0) }
    val tabs = listOf("短视频", "短剧")

    // collectAsState turns each flow into Compose state, so every new list or loading value
    // recomposes the screen.
    val videoList by viewModel.videoList.collectAsState()
    val isVideoLoading by viewModel.isVideoLoading.collectAsState()
    val dramaList by viewModel.dramaList.collectAsState()
    val isDramaLoading by viewModel.isDramaLoading.collectAsState()

    val videoListState = rememberLazyListState()
    // Reading visibleItemsInfo during composition ties recomposition to scrolling. The effect
    // below is keyed on this list, so it restarts whenever the set of visible rows changes.
    val visibleVideoItems = videoListState.layoutInfo.visibleItemsInfo
    LaunchedEffect(visibleVideoItems) {
        // Both paging effects exist at all times, so each one checks the tab first and only pages
        // the list that is shown.
        if (selectedTab != 0) return@LaunchedEffect
        val last = videoListState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        // With 20 rows, a last visible index of 17 or more (17 >= 20 - 3) requests the next page.
        // An empty list is skipped, so the first load is never started from here. While the last
        // rows stay visible, each further change in visible items can call fetchVideoList again.
        if (videoList.isNotEmpty() && last.index >= videoList.size - 3) {
            viewModel.fetchVideoList()
        }
    }

    val dramaListState = rememberLazyListState()
    val visibleDramaItems = dramaListState.layoutInfo.visibleItemsInfo
    // Same paging rule for the drama list, active only while tab 1 is selected.
    LaunchedEffect(visibleDramaItems) {
        if (selectedTab != 1) return@LaunchedEffect
        val last = dramaListState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        if (dramaList.isNotEmpty() && last.index >= dramaList.size - 3) {
            viewModel.fetchDramaList()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // The back arrow is pinned to the start edge and the title is centred independently,
            // so the title stays centred whatever the icon size.
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            Text(
                text = "观看记录",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF333333),
                fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
        }

        // Tab bar
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.White,
            contentColor = Color(0xFF333333),
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab]) },
                    height = 3.dp,
                    color = Color(0xFFFF6404)
                )
            },
            divider = {}
        ) {
            // A click updates the local tab index first, then tells the view model which tab is
            // active. Any index other than 0 counts as the drama tab.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = {
                        selectedTab = index
                        if (index == 0) viewModel.onVideoTabSelected() else viewModel.onDramaTabSelected()
                    },
                    text = {
                        Text(
                            text = title,
                            fontSize = if (selectedTab == index) 16.sp else 14.sp,
                            fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                )
            }
        }

        // Only the selected tab's list is composed. The other tab's LazyListState stays remembered
        // above, so switching back restores its scroll position.
        if (selectedTab == 0) {
            // A null cid is passed on as an empty string, while the item id is passed unchanged.
            WatchHistoryList(
                list = videoList,
                isLoading = isVideoLoading,
                listState = videoListState,
                emptyText = "暂无短视频观看记录",
                onItemClick = { item -> onGoCollection(item.cid ?: "", item.id) }
            )
        } else {
            // Drama rows go to the separate drama callback with the same null-to-empty cid rule.
            WatchHistoryList(
                list = dramaList,
                isLoading = isDramaLoading,
                listState = dramaListState,
                emptyText = "暂无短剧观看记录",
                onItemClick = { item -> onGoDramaCollection(item.cid ?: "", item.id) }
            )
        }
    }
}

/**
 * Shows the placeholder only when the list is empty and not loading. An empty list that is still
 * loading instead gets a LazyColumn holding just the loading footer.
 */
@Composable
private fun WatchHistoryList(
    list: List<WatchLogItem>,
    isLoading: Boolean,
    listState: LazyListState,
    emptyText: String,
    onItemClick: (WatchLogItem) -> Unit
) {
    if (list.isEmpty() && !isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = "https://cdn.example/buy/nonedt.png",
                    contentDescription = null,
                    modifier = Modifier.size(120.dp)
                )
                Text(text = emptyText, modifier = Modifier.padding(top = 16.dp), color = Color(0xFFABABAB), fontSize = 14.sp)
            }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by item.id, so ids must be unique within one list, because LazyColumn
            // rejects duplicate keys. When isLoading is true, a footer item from
            // WatchHistoryListItems.loadingIndicatorBox is appended after the rows.
            itemsIndexed(list, key = { _, item -> item.id }) { _, item ->
                WatchHistoryCard(item, onClick = { onItemClick(item) })
            }
            // Loading footer
            if (isLoading) item(content = WatchHistoryListItems.loadingIndicatorBox)
        }
    }
}

/**
 * A workType of exactly "2" marks a drama. Dramas prefer pcoverUrl and videos prefer coverUrl,
 * each falling back to the other field, with blank treated like null. For example, a drama with
 * pcoverUrl "" and coverUrl "a.jpg" uses "a.jpg".
 */
@Composable
fun WatchHistoryCard(item: WatchLogItem, onClick: () -> Unit) {
    val isDrama = item.workType == "2"
    val coverUrl = if (isDrama) {
        item.pcoverUrl?.takeIf { it.isNotBlank() } ?: item.coverUrl
    } else {
        item.coverUrl?.takeIf { it.isNotBlank() } ?: item.pcoverUrl
    }
    // The fallback field can itself be null or blank, so the result is checked again. If neither
    // field has a usable value, a fixed default cover for the item's type is used.
    val imageUrl = coverUrl?.takeIf { it.isNotBlank() } ?: if (isDrama) {
        "https://cdn.example/buy/shortCover2.jpg"
    } else {
        "https://cdn.example/buy/shortCover1.jpg"
    }

    // The white rounded background is drawn before clip, and clickable comes after clip, so the
    // press ripple stays inside the rounded corners. Padding is applied last, so the whole card,
    // padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 封面 + 右上角短剧标签
        Box(modifier = Modifier.width(120.dp).height(72.dp)) {
            // Crop fills the fixed 120 by 72 box without distortion. The light background shows
            // until the image loads or if loading fails.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xFFF3F7FF)),
                contentScale = ContentScale.Crop
            )
            // The badge sits over the cover's top-end corner and appears only for drama items.
            if (isDrama) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .background(Color(0xCCFF6404), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text(text = "短剧", color = Color.White, fontSize = 9.sp, lineHeight = 10.sp)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // 文字信息
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            // A null or blank title is left out entirely rather than rendered as an empty line.
            // Longer titles are cut to two lines with an ellipsis.
            if (!item.title.isNullOrBlank()) {
                Text(
                    text = item.title,
                    color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 2
                )
            }
            // The collection name is wrapped in Chinese title brackets and kept to one line. It is
            // omitted when null or blank.
            if (!item.cname.isNullOrBlank()) {
                Text(
                    text = "《${item.cname}》",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF666666), fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
    }
}
