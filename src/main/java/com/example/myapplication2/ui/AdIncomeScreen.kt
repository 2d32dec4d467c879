/*
 * Shows ad income as a list of dates with amounts; tapping a row expands it to show the users the
 * income came from. AdIncomeScreen collects rows and a loading flag from AdIncomeViewModel and
 * asks the model for more data through fetchList when the list nears its end. It hands each row's
 * rendering to AdIncomeItemContent. AdIncomeRowItem draws one date's total and, when expanded, its
 * detail users, a spinner and a load-more button, reporting taps through its callbacks. Amounts
 * arrive as integers and are divided by 100 for display with two decimals.
 */
package com.example.myapplication2.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.AdIncomeDetailItem

/**
 * 广告收入列表，日期 / 收入金额，点击展开/收起，展开后显示收入来源用户列表。
 */
@Composable
fun AdIncomeScreen(onBack: () -> Unit, model: AdIncomeViewModel = viewModel()) {
    // Both flows are read as Compose state, so each new rows list or loading change recomposes the
    // whole list below.
    val rows by model.rows.collectAsState()
    val loading by model.isLoading.collectAsState()
    val listState = rememberLazyListState()

    // Keyed on the visible items list, so this runs again whenever scrolling changes which items
    // are on screen. It calls fetchList once the last visible index is within three of the end.
    // For example, with 20 items in total and index 17 visible, 17 >= 17 and a fetch is requested.
    // The total also counts the empty-state and spinner items, not just rows.
    LaunchedEffect(listState.layoutInfo.visibleItemsInfo) {
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val total = listState.layoutInfo.totalItemsCount
        // The total > 0 check stops a fetch while the list has no laid-out items at all.
        if (total > 0 && last.index >= total - 3) { model.fetchList() }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8F8F8))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Icon(Icons.Default.ArrowBack, "返回", Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }, tint = Color(0xFF333333))
            Text("广告收入", Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // 列标题行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("日期", color = Color(0xFF999999), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("收入（元）", color = Color(0xFF999999), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }

        HorizontalDivider(color = Color(0xFFF0F0F0))

        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // The empty message only appears when nothing is loading, so a first load shows the
            // spinner footer instead of "no records".
            if (rows.isEmpty() && !loading) {
                item { Box(Modifier.fillParentMaxSize().padding(top = 200.dp), Alignment.Center) {
                    Text("暂无广告收入记录", color = Color(0xFFB0B0B8), fontSize = 14.sp)
                }}
            }
            // Built once per list composition from the current rows and model, then called for
            // every index with the lazy item scope as its receiver.
            val itemContent = AdIncomeItemContent(rows, model)
            // No key is given, so items are identified by position; inserting rows before existing
            // ones shifts which item state belongs to which row.
            itemsIndexed(rows) { index, _ -> itemContent(this, index) }
            // The spinner is a trailing item after the rows, so it appears at the bottom while
            // more rows load.
            if (loading) {
                item { Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFFFF4D4F), strokeWidth = 2.dp)
                }}
            }
        }
    }
}

/**
 * Draws one date's income row; it holds no state of its own, and expansion and detail loading are
 * read from row and changed only through onToggle and onLoadMore.
 */
@Composable
fun AdIncomeRowItem(
    row: AdIncomeRow,
    onToggle: () -> Unit,
    onLoadMore: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        // 主行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle() }
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 展开/收起箭头
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp).rotate(if (row.expanded) 90f else 0f),
                    tint = Color(0xFF999999)
                )
                Spacer(Modifier.width(8.dp))
                // A missing date shows as blank text rather than failing.
                Text(row.item.ymd ?: "", color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            // The stored amount is divided by 100 for display, so 12345 shows as 123.45; a null
            // amount shows as 0.00.
            Text(
                text = String.format("%.2f", (row.item.awardMoney ?: 0L) / 100.0),
                color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }

        // 展开时的收入来源用户列表
        AnimatedVisibility(visible = row.expanded, enter = expandVertically(), exit = shrinkVertically()) {
            // The detail block is only composed while expanded, and it animates its height in and
            // out.
            Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFFAFAFA)).padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
                row.details.forEachIndexed { index, detail ->
                    AdIncomeDetailRow(detail)
                    // Dividers go only between detail rows, never after the last one. The 56dp
                    // start inset lines them up past the avatar.
                    if (index < row.details.size - 1) {
                        HorizontalDivider(modifier = Modifier.padding(start = 56.dp), color = Color(0xFFF0F0F0))
                    }
                }

                // 加载中指示器
                if (row.isDetailLoading) {
                    // Shown under any details already loaded, so earlier entries stay visible
                    // while another batch loads.
                    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
                    }
                }

                // 查看更多详情
                if (row.hasMore && !row.isDetailLoading) {
                    // The button is shown only when more details exist and none are loading, so
                    // onLoadMore cannot be tapped again during a load.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFEEF4FF))
                            .clickable { onLoadMore() }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("查看更多详情", color = Color(0xFF1891FF), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

/** 收入明细中的单个用户行 */
@Composable
private fun AdIncomeDetailRow(item: AdIncomeDetailItem) {
    // The middle column takes weight 1, pushing the amount to the right edge whatever the name
    // length.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank header falls back to the fixed default image, so every detail row shows
        // an avatar.
        val avatarUrl = item.toUserHeader?.takeIf { it.isNotBlank() }
            ?: "https://cdn.app.example/buy/default_header.png"
        AsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A null or blank nickname is replaced by the fixed placeholder name.
            Text(item.toUserNickName?.takeIf { it.isNotBlank() } ?: "乐友", color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // A null user id is shown as "-".
            Text("用户ID: ${item.toUid ?: "-"}", color = Color(0xFF999999), fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
        // Always prefixed with a plus sign; 250 shows as +2.50, and a null amount as +0.00.
        Text(String.format("+%.2f", (item.awardAmount ?: 0L) / 100.0), color = Color(0xFF52C41A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
