/*
 * Draws the earnings page and the records page in Compose, both driven by view-model state flows.
 * EarningsScreen collects EarningsViewModel.uiState and replaces itself with EarningsRecordScreen
 * while a record tab is chosen. User actions only call view-model methods, and the state they
 * change is what shows the dialogs and the toast. EarningsRecordScreen is initialised with the
 * chosen tab and the current balances, then asks its own view model for more rows as the list
 * nears its end. Shared private composables draw the top bar, record rows, empty and loading items
 * and the dialog button labels.
 */
package com.example.myapplication2.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * The earnings page (from 福利's "去提现" and from Mine): gold and its exchange to cash, cash and
 * its withdrawal options; "金币明细" / "现金明细" open the records page on that tab.
 */
@Composable
fun EarningsScreen(onBack: () -> Unit, viewModel: EarningsViewModel = viewModel()) {
    // Every new uiState value recomposes this page, including the dialogs and the toast below.
    val state by viewModel.uiState.collectAsState()
    // Null shows the earnings page, and a tab value shows the records page on that tab instead. It
    // is remembered here, not in the view model, so it resets whenever this screen leaves
    // composition.
    var recordTab by remember { mutableStateOf<RecordTab?>(null) }

    // Keyed on Unit, so init runs once per entry into composition. This call sits before the early
    // return below, so it stays composed while the records page shows and does not rerun on coming
    // back.
    LaunchedEffect(Unit) { viewModel.init() }

    // The early return skips everything below, including the back handler and the dialogs. The
    // records page therefore owns back handling, and its onBack returns here by clearing recordTab
    // instead of leaving the screen.
    recordTab?.let { tab ->
        EarningsRecordScreen(tab, state.goldBalance, state.moneyBalance, onBack = { recordTab = null })
        return
    }
    // Composed only while no record tab is open, so system back leaves the earnings page through
    // onBack.
    BackHandler(onBack = onBack)

    // A Box, so the toast can be drawn over the scrolling cards as a later child.
    Box(Modifier.fillMaxSize().background(Color(0xFFF8F8F8))) {
        Column(Modifier.fillMaxSize()) {
            TopBar("我的收益", onBack)
            // Only the cards scroll, while the top bar stays fixed above them.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // ===== 金币 =====
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("我的金币", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF666666))
                        // Opens the records page on the gold tab, which RecordTab calls GEM.
                        Text("金币明细", Modifier.clickable { recordTab = RecordTab.GEM }, fontSize = 13.sp, color = Color(0xFF1891FF))
                    }
                    Text("${state.goldBalance}", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF6404))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The balance is divided by the rate and rounded to two places, and the
                        // rate prints with no decimals. The rate must be a floating value for
                        // %.0f. Example: 12345 gold at a rate of 10000 gives 1.2345, shown as
                        // 约1.23元，10000金币=1元.
                        Text("约%.2f元，%.0f金币=1元".format(state.goldBalance / state.goldExchangeRate, state.goldExchangeRate), Modifier.weight(1f), fontSize = 12.sp, color = Color(0xFF999999))
                        // This only notifies the view model. The redeem dialog below appears only
                        // while state.showRedeemPopup is true.
                        Button(onClick = { viewModel.onRedeemClick() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6404))) {
                            Text("兑换现金", color = Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // ===== 现金 / 提现 =====
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("现金余额(元)", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF666666))
                        Text("现金明细", Modifier.clickable { recordTab = RecordTab.CASH }, fontSize = 13.sp, color = Color(0xFF1891FF))
                    }
                    // Always shown with two decimals, so 3.5 shows as 3.50.
                    Text("%.2f".format(state.moneyBalance), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                    Spacer(Modifier.height(12.dp))
                    Text("提现金额", fontSize = 14.sp, color = Color(0xFF666666))
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each option gets one equal-width cell. An option counts as selected when
                        // its value equals state.selectedQuota, so if none match, no cell is
                        // highlighted.
                        state.withdrawalOptions.forEach { option ->
                            val selected = option.value == state.selectedQuota
                            Column(
                                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                    .border(1.dp, if (selected) Color(0xFFFF6404) else Color(0xFFE5E5E5), RoundedCornerShape(8.dp))
                                    .clickable { viewModel.selectQuota(option.value) }.padding(vertical = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("${option.amount}元", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = if (selected) Color(0xFFFF6404) else Color(0xFF333333))
                                // A non-empty desc takes precedence over the 限量 label. An option
                                // with neither shows only its amount.
                                if (option.desc.isNotEmpty()) Text(option.desc, fontSize = 11.sp, color = Color(0xFF999999))
                                else if (option.isLimited) Text("限量", fontSize = 11.sp, color = Color(0xFF999999))
                            }
                        }
                    }
                    // Withdrawal goes through the view model. The real-name dialog below shows
                    // only while state.showWithdrawPopup is true.
                    Button(onClick = { viewModel.onWithdrawClick() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6404))) {
                        Text("立即提现", color = Color.White)
                    }
                }
            }
        }

        // The toast is the last child of the Box, so it draws over the cards.
        if (state.toast.isNotEmpty()) {
            // Keyed on the message text. A different message restarts the two-second timer, but
            // the same text set again while still showing does not, because the key is unchanged.
            // The toast stays on screen as long as state.toast is non-empty.
            LaunchedEffect(state.toast) { delay(2000); viewModel.clearToast() }
            Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
                Surface(shape = RoundedCornerShape(20.dp), color = Color(0xCC000000), modifier = Modifier.padding(horizontal = 32.dp)) {
                    Text(state.toast, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
                }
            }
        }
    }

    // The dialogs sit after the Box, and AlertDialog opens its own window, so they appear above
    // the page and the toast.
    if (state.showRedeemPopup) {
        // Tapping outside, pressing back and tapping 取消 all call dismissRedeemPopup. Only 确定 calls
        // doExchange.
        AlertDialog(
            onDismissRequest = { viewModel.dismissRedeemPopup() },
            title = { Text("兑换现金") },
            text = { Text("确定将金币按整百兑换为现金吗？") },
            confirmButton = { TextButton(onClick = { viewModel.doExchange() }, content = confirmLabel) },
            dismissButton = { TextButton(onClick = { viewModel.dismissRedeemPopup() }, content = cancelLabel) }
        )
    }
    // The title shows the selected quota with two decimals, so 10.0 reads 提现10.00元. The text field
    // shows only state.realName, so each keystroke appears only after updateRealName changes it.
    if (state.showWithdrawPopup) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissWithdrawPopup() },
            title = { Text("提现%.2f元".format(state.selectedQuota)) },
            text = { OutlinedTextField(state.realName, { viewModel.updateRealName(it) }, label = { Text("真实姓名") }, singleLine = true) },
            confirmButton = { TextButton(onClick = { viewModel.doWithdraw() }, content = confirmLabel) },
            dismissButton = { TextButton(onClick = { viewModel.dismissWithdrawPopup() }, content = cancelLabel) }
        )
    }
}

/** The records page: gold and cash tabs, each paged as the list nears its end. */
@Composable
fun EarningsRecordScreen(
    initialTab: RecordTab,
    goldBalance: Int,
    cashBalance: Double,
    onBack: () -> Unit,
    viewModel: EarningsRecordViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Remembered across recompositions, so the scroll position and the visible items that drive
    // paging survive.
    val listState = rememberLazyListState()

    // Runs once on entry with the tab and balances passed from the earnings page. The header shows
    // view-model state, so those balances appear once init has stored them.
    LaunchedEffect(Unit) { viewModel.init(initialTab, goldBalance, cashBalance) }
    // Back only calls onBack, which the earnings page uses to clear its record tab.
    BackHandler(onBack = onBack)

    // Near the end of the list (the last 3 items), the current tab's next page is fetched.
    LaunchedEffect(listState.layoutInfo.visibleItemsInfo) {
        // Nothing is visible on the first frame, so the effect returns without loading.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val total = listState.layoutInfo.totalItemsCount
        // Example: with 20 items, a last visible index of 17 or more calls loadMore. The loading
        // and empty items count toward totalItemsCount. An empty tab still shows its empty item,
        // so a total of 1 with index 0 also calls loadMore.
        if (total > 0 && last.index >= total - 3) viewModel.loadMore()
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8F8F8))) {
        TopBar("收支明细", onBack)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
            Text("金币余额 ${state.goldBalance}", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF333333))
            Text("现金余额 %.2f元".format(state.cashBalance), Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF333333))
        }
        Row(Modifier.fillMaxWidth().background(Color.White)) {
            // Tapping a tab only calls switchTab. Which list shows and which title is bold both
            // follow state.currentTab.
            listOf(RecordTab.GEM to "金币", RecordTab.CASH to "现金").forEach { (tab, title) ->
                val active = state.currentTab == tab
                Box(Modifier.weight(1f).clickable { viewModel.switchTab(tab) }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text(title, fontSize = 15.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, color = if (active) Color(0xFFFF6404) else Color(0xFF666666))
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = listState) {
            if (state.currentTab == RecordTab.GEM) {
                // Gold amounts are shown exactly as the server's string, and missing fields show
                // as empty text.
                items(state.gemRecords) { RecordRow(it.title ?: "", it.createTime ?: "", it.num ?: "") }
            } else {
                // Cash num is divided by 100 and always given a sign, so 150 shows as +1.50, -2000
                // as -20.00 and null as +0.00.
                items(state.cashRecords) { r -> RecordRow(r.description ?: "", r.createTime ?: "", "%+.2f".format((r.num ?: 0) / 100.0)) }
            }
            // The empty item shows only when the current tab has no rows and nothing is loading,
            // so a first load shows just the spinner.
            val empty = if (state.currentTab == RecordTab.GEM) state.gemRecords.isEmpty() else state.cashRecords.isEmpty()
            if (empty && !state.isLoading) item { RecordEmptyItem() }
            // The spinner comes after the rows, so during paging it appears at the bottom.
            if (state.isLoading) item { RecordLoadingItem() }
        }
    }
}

@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    // background comes before statusBarsPadding, so the white also fills behind the status bar.
    // The title is centered over the full width, independent of the back icon.
    Box(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Icon(Icons.Default.ArrowBack, "返回", Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }, tint = Color(0xFF333333))
        Text(title, Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Amounts starting with - show in dark text and all others in orange, so income and spending
 * differ only by the sign in the string.
 */
@Composable
private fun RecordRow(title: String, time: String, num: String) {
    // The top padding before clip leaves an 8dp gap between cards, and the 14dp after background
    // is inner padding.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = Color(0xFF333333))
            Text(time, fontSize = 12.sp, color = Color(0xFF999999))
        }
        Text(num, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = if (num.startsWith("-")) Color(0xFF333333) else Color(0xFFFF6404))
    }
}

/**
 * This color value is the same one the loading spinner uses, so change both together.
 */
private val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确定", color = Color(0xFFFF6404))
} // 确认按钮颜色

/**
 * Cancel uses a different color value from confirm.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = Color(0xFF666666))
} // 取消按钮颜色

/**
 * Modifier order matters here. The top 8dp padding comes before clip and background, so it
 * stays a clear gap above the card. The last padding falls inside the white area and gives
 * 22 + 16 + 22 = 60dp above and below the content.
 */
@Composable
private fun RecordEmptyItem() {
    Box(modifier =
            Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(
                            RoundedCornerShape(12.dp)
                    )
                    .background(
                            color = Color.White
                    )
                    .padding(vertical = 22.dp + 16.dp + 22.dp), // 卡片垂直内边距

            contentAlignment =
                    Alignment.Center // 内容居中（图片/文字）
    ) {
            // Stacks the image above the caption, both centered horizontally, while the Box
            // centers the whole group.
            Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                    // The fixed 175x130dp size holds the layout steady while Coil
                    // loads the image or if loading fails. A null contentDescription
                    // leaves the image out for accessibility services, so the caption
                    // below carries the meaning.
                    AsyncImage(
                            model = "https://images.example/buy/none_sju.jpg", // Coil
                            // 加载空占位图
                            contentDescription = null,
                            modifier = Modifier
                                            .size(
                                                    width = 175.dp,
                                                    height = 130.dp
                                            )
                    )
                    // Leaves a 12dp gap between the placeholder image and the 暂无数据 caption.
                    Spacer(
                            modifier = Modifier
                                            .height(12.dp)
                    )
                    Text(
                            text = "暂无数据",
                            color = Color(0xFFABABAB),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 1.sp,
                    )
            }
    }
} // 空内容：垂直+水平居中

/**
 * The spinner item gets 8dp above and below and is centered across the full width.
 */
@Composable
private fun RecordLoadingItem() {
    Box(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            // This color value is the same one the confirm label uses, so change both
            // together.
            CircularProgressIndicator(
                    modifier = Modifier
                            .size(24.dp), // 加载动画大小
                    color = Color(0xFFFF6404), // 橙色
                    strokeWidth = 2.dp,
            )
    }
} // 加载动画：垂直居中
