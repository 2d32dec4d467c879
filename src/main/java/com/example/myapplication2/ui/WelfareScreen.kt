/*
 * Builds the welfare tab from one ui state flow: balances, weekly sign-in, a chain of rewarded ads
 * and daily tasks. Flags in that state decide which dialogs and overlays show. Buttons call the
 * view model, which updates the state, and the screen redraws from it. The ad chain runs by
 * passing showAd to the view model, which calls it to show the ad, and RewardAdManager's callbacks
 * report back. A local flag swaps the whole tab for the earnings page, and the toast clears itself
 * after two seconds.
 */
package com.example.myapplication2.ui

import android.app.Activity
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.ad.RewardAdManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One accent color shared by the buttons, amounts and dialog actions on this page.
 */
private val Orange = Color(0xFFFF6404)

/**
 * The 福利 tab: gold and cash balances, the week's sign-in, the watch-an-ad-for-gold chain and the
 * daily tasks. "去提现" opens the earnings page (the bottom bar hides while it shows).
 */
@Composable
fun WelfareScreen(
    onEnterEarnings: () -> Unit = {},
    onExitEarnings: () -> Unit = {},
    viewModel: WelfareViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Held with remember only, so it is lost whenever this screen leaves composition.
    var showEarnings by remember { mutableStateOf(false) }

    if (showEarnings) {
        // Back clears the flag, tells the caller the earnings page is gone, and calls refresh on
        // the view model.
        EarningsScreen(onBack = { showEarnings = false; onExitEarnings(); viewModel.refresh() })
        return
    }

    // The rewarded ad: a watched ad claims its gold; closed before the reward, the round restarts.
    val showAd: () -> Unit = {
        (context as? Activity)?.let { activity ->
            var rewarded = false
            // Does nothing when the context is not an Activity. rewarded belongs to this one show
            // call, so a close after the reward does not restart the round, while a close before
            // it does. A failed load only shows a snackbar.
            RewardAdManager.show(
                activity,
                onRewarded = { rewarded = true; viewModel.onAdRewarded() },
                onFailed = { scope.launch { showAdLoadFailedSnackbar(snackbarHostState) } },
                onClosed = { if (!rewarded) viewModel.onAdClosedWithoutReward() }
            )
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFFFF4EC))) {
        Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("福利中心", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
            Spacer(Modifier.size(12.dp))
            // ===== 金币 / 现金 =====
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("我的金币", fontSize = 14.sp, color = Color(0xFF666666))
                        Text("${state.goldBalance}", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Orange)
                        // Gold is shown in yuan by dividing by exchangeRate and rounding to two
                        // places: 12345 gold at a rate of 10000 reads 约1.23元.
                        Text("约%.2f元".format(state.goldBalance / state.exchangeRate), fontSize = 12.sp, color = Color(0xFF999999))
                    }
                    Column(Modifier.weight(1f)) {
                        Text("现金余额(元)", fontSize = 14.sp, color = Color(0xFF666666))
                        Text("%.2f".format(state.cashBalance), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                    }
                    // The local flag is set first, so the next recomposition returns early with
                    // EarningsScreen.
                    OrangeButton("去提现") { showEarnings = true; onEnterEarnings() }
                }
            }
            // ===== 签到 =====
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("已连续签到${state.weekSignCount}天", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OrangeButton(if (state.signFlag) "已签到" else "立即签到") { if (state.signFlag) viewModel.doSignIn() else viewModel.updateSignInModalState(true) }
                }
                Spacer(Modifier.size(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Days before weekSignCount are shaded as signed; with a count of 3, the first
                    // three cells are highlighted.
                    state.signList.forEachIndexed { index, day ->
                        val signed = index < state.weekSignCount
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                                .background(if (signed) Color(0xFFFFE2CC) else Color(0xFFF5F5F5)).padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(day.num, fontSize = 11.sp, color = Orange)
                            Text("第${day.name}天", fontSize = 10.sp, color = Color(0xFF999999))
                        }
                    }
                }
            }
            // ===== 看视频领金币 =====
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("看视频领金币", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("今日已看视频${state.throughVideos}次", fontSize = 12.sp, color = Color(0xFF999999))
                    }
                    // Disabled while an ad is loading, so this button cannot start another request
                    // meanwhile. The view model is given showAd to call.
                    OrangeButton(state.adButtonText, enabled = !state.isAdLoading) { viewModel.fetchAdKeyAndShowAd(showAd) }
                }
                Spacer(Modifier.size(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.adAwardItems.isEmpty()) {
                        // 用于占位的空广告视频项。
                        items(5) {
                            AdVideoItem("---", false)
                        }
                    } else {
                        items(state.adAwardItems) { AdVideoItem(it.displayText, it.isClaimed) }
                    }
                }
            }
            // ===== 每日任务 =====
            Card {
                Text("每日任务", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Each task row claims its own reward through doReceiveTaskReward.
                state.dailyTasks.forEach { task -> TaskRow(task) { viewModel.doReceiveTaskReward(task) } }
            }
        }

        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))

        // A dimmed full-screen layer over the page; a tap anywhere on it dismisses it.
        if (state.showAdObtain) {
            Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { viewModel.dismissAdObtain() }, contentAlignment = Alignment.Center) {
                Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                    Text("金币已到账", Modifier.padding(24.dp), fontSize = 18.sp, color = Orange, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Toast: the view model's messages and the ad chain's errors, shown for 2 s.
        val toast = state.toastMessage.ifEmpty { state.adErrorMsg }
        // toastMessage takes precedence, and adErrorMsg shows only when it is empty. The effect is
        // keyed on the text, so a new message restarts the two-second timer before
        // clearToastMessage is called.
        if (toast.isNotEmpty()) {
            LaunchedEffect(toast) { delay(2000); viewModel.clearToastMessage() }
            Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
                Surface(shape = RoundedCornerShape(20.dp), color = Color(0xCC000000), modifier = Modifier.padding(horizontal = 32.dp)) {
                    Text(toast, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
                }
            }
        }
    }

    // These dialogs sit outside the Box. Each shows while its flag in the state is true and closes
    // only when the view model clears that flag.
    if (state.showSignInModal) {
        // The amount is the signList entry at weekSignCount, the next unsigned day. After 3 days
        // it reads the fourth entry, and past the end of the list it shows 0.
        AlertDialog(
            onDismissRequest = { viewModel.updateSignInModalState(false) },
            title = { Text("每日签到") },
            text = { Text("今日签到可得${state.signList.getOrNull(state.weekSignCount)?.num ?: "0"}金币") },
            confirmButton = { TextButton(onClick = { viewModel.doSignIn() }) { Text("签到", color = Orange) } },
            dismissButton = { TextButton(onClick = { viewModel.updateSignInModalState(false) }) { Text("取消", color = Color(0xFF666666)) } }
        )
    }
    if (state.showRewardPopup) {
        AlertDialog(
            onDismissRequest = { viewModel.updateRewardPopupState(false) },
            title = { Text("恭喜获得") },
            text = { Text("${state.rewardAmount}金币") },
            confirmButton = { TextButton(onClick = { viewModel.updateRewardPopupState(false) }) { Text("好的", color = Orange) } }
        )
    }
    // onDismissRequest is empty, so tapping outside or pressing back keeps the tip open. Only
    // continuing, which calls onAdRewardContinue with showAd, or closing leaves it.
    if (state.showAdTip) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("恭喜获得${state.adCurrentAward}金币") },
            text = { Text("继续观看可再得${state.adNextAward}金币") },
            confirmButton = { TextButton(onClick = { viewModel.onAdRewardContinue(showAd) }) { Text("继续观看", color = Orange) } },
            dismissButton = { TextButton(onClick = { viewModel.onAdRewardClose() }) { Text("不看了", color = Color(0xFF666666)) } }
        )
    }
    // Shown when the round's ad limit is reached; dismissing and confirming both call
    // dismissAdLimitReached.
    if (state.adLimitReachedResult) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissAdLimitReached() },
            title = { Text("本轮已看满") },
            text = { Text("恭喜获得${state.adCurrentAward}金币") },
            confirmButton = { TextButton(onClick = { viewModel.dismissAdLimitReached() }) { Text("好的", color = Orange) } }
        )
    }
}

/** One step of the ad chain: its gold ("100+50", "+???" not yet revealed), claimed or not. */
@Composable
fun AdVideoItem(text: String, isClaimed: Boolean) {
    // A fixed 72dp width keeps the cells lined up in the LazyRow; claimed cells turn grey.
    Column(
        Modifier.width(72.dp).clip(RoundedCornerShape(8.dp))
            .background(if (isClaimed) Color(0xFFEEEEEE) else Color(0xFFFFE2CC)).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, fontSize = 12.sp, color = if (isClaimed) Color(0xFF999999) else Orange, fontWeight = FontWeight.Bold)
        Text(if (isClaimed) "已领取" else "金币", fontSize = 10.sp, color = Color(0xFF999999))
    }
}

/**
 * Draws one daily task: icon, title with progress such as (1/3), description and reward, then a
 * status at the end. completed is checked first, so a completed task shows 已完成 whatever its
 * taskState. Otherwise only taskState "1" gets the 领取 button that calls onReceive, and any other
 * state shows 未完成.
 */
@Composable
private fun TaskRow(task: DailyTask, onReceive: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(model = task.iconUrl, contentDescription = null, modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("${task.title}(${task.finishTimes}/${task.times})", fontSize = 15.sp, color = Color(0xFF333333))
            Text(task.description, fontSize = 12.sp, color = Color(0xFF999999))
            Text("+${task.reward}金币", fontSize = 12.sp, color = Orange)
        }
        when {
            task.completed -> Text("已完成", fontSize = 13.sp, color = Color(0xFF999999))
            task.taskState == "1" -> OrangeButton("领取", onClick = onReceive)
            else -> Text("未完成", fontSize = 13.sp, color = Color(0xFF999999))
        }
    }
}

/**
 * Modifier order matters here. The 12dp bottom padding comes before the clip and background, so it
 * is a gap between cards, while the 14dp padding after them is space inside the white card.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) {
        content()
    }
}

/**
 * Only the enabled container color is set, so a disabled button uses the default disabled colors
 * rather than the accent.
 */
@Composable
private fun OrangeButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
        Text(text, fontSize = 13.sp, color = Color.White)
    }
}
