/*
 * Renders the team page: a fixed title bar above one scrolling list whose first items are the
 * search box with the income summary table and the direct/indirect tab row, followed by member
 * rows, an empty placeholder or a loading row. All data comes from MyTeamViewModel as StateFlows
 * collected into Compose state. Input goes back only through onKeywordChange, onTabSelected and
 * fetchList, so the screen keeps no data of its own besides the scroll state. Paging follows
 * scroll position: when the last visible item comes within three of the end, fetchList is
 * requested. Long amounts are divided by 100 and shown with two decimals through formatAmount.
 */
package com.example.myapplication2.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.TeamMemberItem

/**
 * 我的团队页面
 * 结构：顶部导航栏 → 搜索框 → 今日收入提示 → 收入汇总表格 → Tab（直接/间接服务商）→ 成员列表
 *
 * @param onBack    返回上一页
 * @param onGoIncome 点击总收入跳转到我的收入（→ 箭头）
 * @param viewModel ViewModel
 */
@Composable
fun MyTeamScreen(
    onBack: () -> Unit,
    onGoIncome: () -> Unit = {},
    viewModel: MyTeamViewModel = viewModel()
) {
    // Each collectAsState turns a view-model flow into Compose state, so a new emission recomposes
    // only the parts that read it; agentTeamSum and todayAgentTeamSum are Long values passed to
    // formatAmount.
    val agentTeamSum by viewModel.agentTeamSum.collectAsState()
    val todayAgentTeamSum by viewModel.todayAgentTeamSum.collectAsState()
    // level1Num and level2Num only feed the counts in the tab labels; nothing here derives them
    // from teamList.
    val level1Num by viewModel.level1Num.collectAsState()
    val level2Num by viewModel.level2Num.collectAsState()
    val teamList by viewModel.teamList.collectAsState()
    // isListLoading decides both whether the empty placeholder may appear and whether the spinner
    // row is appended after the members.
    val isListLoading by viewModel.isListLoading.collectAsState()
    // selectedTab is compared with 1 and 2 below; any other value leaves both tabs drawn as
    // unselected.
    val selectedTab by viewModel.selectedTab.collectAsState()
    // keyword is the only source of the search field's text: the field shows this value and
    // changes only when the view model emits an updated one.
    val keyword by viewModel.keyword.collectAsState()

    // The same remembered state is handed to the LazyColumn and read by the paging effect, so both
    // see one scroll position across recompositions.
    val listState = rememberLazyListState()
    // System back goes to the same onBack as the arrow icon, so both exits behave alike.
    BackHandler(onBack = onBack)
    // 滚动到底部加载更多
    val visibleItemsInfo = listState.layoutInfo.visibleItemsInfo
    // Reading layoutInfo during composition makes the screen recompose as items scroll in and out,
    // and the effect restarts whenever visibleItemsInfo compares unequal to the previous key,
    // re-checking the distance to the end.
    LaunchedEffect(visibleItemsInfo) {
        // Before the first layout pass no item is visible, so the check is skipped rather than run
        // against an empty list.
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val total = listState.layoutInfo.totalItemsCount
        // totalItemsCount includes the two header items and any loading row. Example: 10 members
        // and no loading row give a total of 12, so fetchList runs once the last visible index
        // reaches 9, the eighth member row. With an empty, idle list the total is 3 (headers plus
        // placeholder), so fetchList is also called once the placeholder is in view.
        if (total > 0 && lastVisible.index >= total - 3) viewModel.fetchList()
    }

    // The title bar sits outside the LazyColumn so it stays put while everything below scrolls; in
    // it, background comes before statusBarsPadding so the white also fills the area behind the
    // status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F4F4))
    ) {
        // ★ 顶部导航栏（已适配状态栏）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // 返回按钮（左侧）
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onBack),
                tint = Color(0xFF333333)
            )
            // 标题居中
            Text(
                text = "我的团队",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Search, summary and tabs are list items rather than fixed headers, so they scroll away
        // with the members and also count toward the totalItemsCount used by the paging check.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            // ══════════════════════════════════════════════════════
            // 区域1：搜索框
            // ══════════════════════════════════════════════════════
            item {
                // The search box, red hint and summary table share one item, so they get the grey
                // background and 16dp side padding together and scroll as one block.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF4F4F4))
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp)
                ) {
                    // 搜索输入框
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFD9D9D9), RoundedCornerShape(6.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFF999999)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The decoration box always calls inner() so the editable text and
                            // cursor are drawn; the hint is added only while keyword is empty and
                            // vanishes once the view model emits the first character.
                            BasicTextField(
                                value = keyword,
                                onValueChange = { viewModel.onKeywordChange(it) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                decorationBox = { inner ->
                                    if (keyword.isEmpty()) {
                                        Text("姓名、乐友号搜索", color = Color(0xFF999999), fontSize = 14.sp)
                                    }
                                    inner()
                                }
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    // 今日收入提示
                    Text(
                        text = "*今日收入于次日凌晨到账",
                        color = Color(0xFFFF4444),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )

                    // 收入汇总表格
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                    ) {
                        // 表头行
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFE7D7)),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Both header cells take weight 1f, splitting the row in half to line
                            // up with the two data columns below.
                            TeamTableHeaderCell("总收入", Modifier.weight(1f))
                            TeamTableHeaderCell("今日收入", Modifier.weight(1f))
                        }
                        // 数据行（带跳转图标）
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White),
                            verticalAlignment = Alignment.Top
                        ) {
                            // 总收入列（带 → 跳转到我的收入）
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only this inner Row is clickable, so taps on the amount or arrow
                                // call onGoIncome while the rest of the cell ignores taps.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.clickable(onClick = onGoIncome)
                                ) {
                                    // formatAmount divides by 100 and keeps two decimals using the
                                    // default locale, e.g. 12345 becomes 123.45 and 5 becomes
                                    // 0.05.
                                    Text(
                                        text = formatAmount(agentTeamSum),
                                        color = Color(0xFFF09B35),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Icon(
                                        imageVector = Icons.Default.KeyboardArrowRight,
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = Color(0xFFF09B35)
                                    )
                                }
                            }
                            // 分割线
                            Box(
                                modifier = Modifier
                                    .width(0.5.dp)
                                    .height(48.dp)
                                    .background(Color(0xFFE8E8E8))
                                    .align(Alignment.CenterVertically)
                            )
                            // The today column has no click target; the 0.5dp vertical divider
                            // before it is drawn only in the data row, not in the header row.
                            TeamTableDataCell(formatAmount(todayAgentTeamSum), Modifier.weight(1f))
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E8E8))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }

            // ══════════════════════════════════════════════════════
            // 区域2：Tab（直接服务商 / 间接服务商）
            // ══════════════════════════════════════════════════════
            item {
                // Each tab is selected by comparing selectedTab with its number, and a tap passes
                // that same number to onTabSelected; which members are then loaded is decided by
                // the view model.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The count is printed in parentheses after the label, e.g. level1Num 5 gives
                    // 直接服务商(5).
                    TeamTab(
                        label = "直接服务商",
                        count = level1Num,
                        selected = selectedTab == 1,
                        onClick = { viewModel.onTabSelected(1) }
                    )
                    Spacer(Modifier.width(24.dp))
                    TeamTab(
                        label = "间接服务商",
                        count = level2Num,
                        selected = selectedTab == 2,
                        onClick = { viewModel.onTabSelected(2) }
                    )
                }
                // The divider lives in the same item as the tabs, so they scroll together and form
                // one index in the list.
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
            }

            // ══════════════════════════════════════════════════════
            // 区域3：成员列表
            // ══════════════════════════════════════════════════════
            if (teamList.isEmpty() && !isListLoading) {
                // The placeholder appears only when the list is empty and no load is running; an
                // empty list while loading takes the else branch, which then shows just the
                // spinner row.
                item { TeamEmptyPlaceholder() }
            } else {
                // No key is given, so rows are identified by position. A
                // tab switch or a new search that replaces the list will reuse row state by index.
                val teamItemContent = MyTeamItemContent(teamList)
                // Rows are drawn by invoking the MyTeamItemContent object built from the current
                // teamList with the item scope and each index; the element argument is ignored, so
                // the index is all that is passed.
                itemsIndexed(teamList) { index, _ -> teamItemContent.invoke(this, index) }
                // 加载更多
                if (isListLoading) {
                    // While loading, the spinner row is appended after the existing members,
                    // adding one to totalItemsCount.
                    item { TeamLoadingMore() }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────
// Tab 组件（直接服务商 / 间接服务商）
// ─────────────────────────────────────────────────────────────────

@Composable
private fun TeamTab(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 12dp vertical margin around the label and underline
    // is part of the tap target too.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Selection changes colour, size and weight together, from 14sp normal grey to 15sp bold
        // orange.
        Text(
            text = "$label($count)",
            color = if (selected) Color(0xFFFF6404) else Color(0xFF666666),
            fontSize = if (selected) 15.sp else 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        // 下划线（选中时显示）
        Spacer(Modifier.height(6.dp))
        // The underline is always laid out, only transparent when unselected, so selecting a tab
        // never adds or removes the 8dp of spacer and bar under the label.
        Box(
            modifier = Modifier
                .width(72.dp)
                .height(2.dp)
                .background(
                    if (selected) Color(0xFFFF6404) else Color.Transparent,
                    RoundedCornerShape(1.dp)
                )
        )
    }
}

// ─────────────────────────────────────────────────────────────────
// 表格子组件
// ─────────────────────────────────────────────────────────────────

@Composable
private fun TeamTableHeaderCell(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier, usually a weight, comes first and the vertical padding is appended,
    // so the weight sizes the cell and the text is centred inside the padded area.
    Box(
        modifier = modifier.padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color(0xFF333333), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Same layout as the header cell but with 14dp padding and the amount colour, matching the 14dp
 * padding of the clickable total-income cell beside it.
 */
@Composable
private fun TeamTableDataCell(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color(0xFFF09B35), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// ─────────────────────────────────────────────────────────────────
// 成员卡片
// ─────────────────────────────────────────────────────────────────

@Composable
fun TeamMemberCard(member: TeamMemberItem) {
    // Name fallback order is a non-blank realName, else nickName even when blank, else 乐友.
    // Example: realName "" and nickName null give 乐友, which with mobile 123 is shown as 乐友(123).
    val nickName = member.realName?.takeIf { it.isNotBlank() } ?: member.nickName ?: "乐友"
    // 有手机号：乐友名(手机号)，否则：乐友名
    val displayName = if (!member.mobile.isNullOrBlank()) "$nickName(${member.mobile})" else nickName
    // A null or blank header falls back to a fixed default image address, so AsyncImage always
    // gets a non-empty model.
    val headerUrl = member.header?.takeIf { it.isNotBlank() }
        ?: "https://images.example/buy/default_header.png"

    // Cards have no outer spacing between them; the divider at the bottom of the income block is
    // the only break between consecutive cards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // 第一行：头像 + 昵称 + uid
        Row(
            modifier = Modifier.padding(bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background so the grey fill shown while loading is rounded too;
            // Crop fills the 44dp square and cuts off the edges of non-square images.
            AsyncImage(
                model = headerUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFEEEEEE)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            // The name is kept to one line with an ellipsis, while the uid line shows - when uid
            // is null and has no line limit.
            Column {
                // 昵称
                Text(
                    text = displayName,
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                // uid
                Text(
                    text = "乐友号：${member.uid ?: "-"}",
                    color = Color(0xFF333333),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // 第二行：广告收入（橙色表头）
        Column(modifier = Modifier.fillMaxWidth()) {
            // 表头
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Color(0xFFFF6404),
                        RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                    )
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("广告收入", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // 数据
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // A null adSum is shown as 0.00; otherwise the value goes through formatAmount,
                // e.g. 250 shows as 2.50.
                Text(
                    text = formatAmount(member.adSum ?: 0L),
                    color = Color(0xFFF09B35),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8E8E8))
        }
    }
}

// ─────────────────────────────────────────────────────────────────
// 空列表 / 加载更多
// ─────────────────────────────────────────────────────────────────

// Centered loading indicator row
@Composable
fun TeamLoadingMore() {
    // It is shown only while isListLoading is true, on the same white background as the member
    // cards, so it reads as one more row at the list's end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color(0xFFFF6404),
            strokeWidth = 2.dp
        )
    }
}

// Empty-state placeholder with image and text
@Composable
fun TeamEmptyPlaceholder() {
    // The fixed 400dp height, independent of screen size, gives the image and text a block to
    // centre in vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(400.dp)
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No placeholder or error image is set, so if the remote image fails to load its 175 by
        // 130dp slot stays empty and only the text is visible.
        AsyncImage(
            model = "https://cdn.example/buy/none_sp.jpg",
            contentDescription = null,
            modifier = Modifier.size(175.dp, 130.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "暂无数据",
            color = Color(0xFFABABAB),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// ─────────────────────────────────────────────────────────────────
// 工具函数
// ─────────────────────────────────────────────────────────────────

/** 分 → 元（两位小数） */
private fun formatAmount(fen: Long): String = "%.2f".format(fen / 100.0)
