/*
 * Holds one immutable WelfareUiState in a StateFlow and fills it from backend queries: gold and
 * cash balances, exchange rate, sign-in days, daily tasks and a tiered list of ad rewards. Every
 * change builds a new state with copy, so observers only see whole snapshots. Sign-in and task
 * claims send a request, then add the reward locally and raise a popup. Rewarded ads follow a
 * fixed order: fetch a key, show the ad, send the RSA-encrypted key with the round counter, then
 * either continue or end the round. The round counter and the key live only in memory.
 */
package com.example.myapplication2.ui

import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.ad.RewardAdManager
import com.example.myapplication2.network.GoldAdAwardGoldResponse
import com.example.myapplication2.network.GoldAdAwardKeyResponse
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// =====================================================================
// ViewModel 状态管理层
// =====================================================================

class WelfareViewModel : ViewModel() {

    /**
     * The single writable state; uiState exposes it read-only, so only this class changes it.
     */
    private val _uiState = MutableStateFlow(WelfareUiState())
    val uiState: StateFlow<WelfareUiState> = _uiState.asStateFlow()

    private val apiService = RetrofitClient.api

    // 广告观看进度（不持久化，App退出后丢失）
    private var adKeepNum: Int
    /**
     * adAwardKey holds the key from the last successful key request, and onAdRewarded encrypts and
     * sends it. adKeepNum is the 1-based position of the ad within the current round:
     * onAdRewardContinue raises it, while an ended round, a failure or an early close sets it back
     * to 1.
     */
    private var adAwardKey: String

    init {
        // Seeds the screen with built-in values so it can render before any reply arrives;
        // fetchInitialData starts from these and keeps each value whose request fails.
        _uiState.value = WelfareUiState(
            goldBalance = 3647,
            cashBalance = 0.11,
            exchangeRate = 10000.0,
            weekSignCount = 2,
            signFlag = false,
            signList = listOf(
                SignDay("1", "2888"), SignDay("2", "2800"), SignDay("3", "3500"),
                SignDay("4", "1950"), SignDay("5", "3600"), SignDay("6", "2100"), SignDay("7", "5000")
            ),
            dailyTasks = listOf(
                DailyTask("1", "1", "发布作品", "990", "990", "分享自己的生活", 3, 0, "https://cdn.app.example/buy/new_jb9.png"),
                DailyTask("2", "2", "点赞作品", "594", "594", "给他人作品点赞，广交朋友", 9, 0, "https://cdn.app.example/buy/new_jb6.png"),
                DailyTask("3", "3", "评论作品", "891", "891", "给他人作品进行评论", 9, 0, "https://cdn.app.example/buy/new_jb7.png")
            )
        )

        // Both calls only launch coroutines and return at once; their replies replace parts of the
        // state later.
        fetchInitialData()
        fetchAdAwardGap()
        // 预加载激励视频广告
        RewardAdManager.load()
        // adKeepNum 初始化为 1，第一次调接口 keepNum=1
        adKeepNum = 1
        adAwardKey = ""
    }

    /**
     * 重新拉取金币、红包、汇率、任务列表和广告档位
     */
    fun refresh() {
        // Re-runs the same two loads and leaves the ad round counter and key untouched.
        fetchInitialData()
        fetchAdAwardGap()
    }

    /**
     * 获取金币余额、红包余额、兑换汇率和任务列表
     */
    private fun fetchInitialData() {
        // On the main thread, as the other state changes are, so that no write overwrites another.
        viewModelScope.launch {
            // Each field starts from the current state, so a failed or rejected request leaves
            // that field as it was; all four results are written together in one copy at the end.
            var newGold = _uiState.value.goldBalance
            var newMoney = _uiState.value.cashBalance
            var newRate = _uiState.value.exchangeRate
            var newSignCount = _uiState.value.weekSignCount
            var newSignFlag = _uiState.value.signFlag
            val newSignList = _uiState.value.signList.toMutableList()
            val newTasks = _uiState.value.dailyTasks.toMutableList()
            var newThroughVideos = _uiState.value.throughVideos

            // ===== 1. 金币余额 =====
            try {
                // Codes 0 and 200 both count as success here and in every other check in this
                // class. The sum is read from data first and then from the top level, so either
                // response shape works.
                val res = apiService.queryGoldNums(0)
                if (res.code == 0 || res.code == 200) {
                    val sum = res.data?.unableSum ?: res.unableSum
                    if (sum != null) newGold = sum
                }
            } catch (e: Exception) { Log.e("WelfareDebug", "金币接口异常: ${e.message}") }

            // ===== 2. 账户红包余额 =====
            try {
                val redpackRes = apiService.queryGoldRedpackPops(emptyMap())
                if (redpackRes.code == 0 || redpackRes.code == 200) {
                    // The amount is treated as cents, so 11 becomes 0.11. If the field is missing
                    // in both places, a successful reply sets the balance to 0 instead of keeping
                    // the old one.
                    val money = redpackRes.data?.unableMoney ?: redpackRes.unableMoney ?: 0
                    newMoney = money / 100.0
                }
            } catch (e: Exception) { Log.e("WelfareDebug", "红包接口异常: ${e.message}") }

            // ===== 3. 金币兑换汇率 =====
            try {
                val rateRes = apiService.queryExchangeRates(emptyMap())
                if (rateRes.code == 0 || rateRes.code == 200) {
                    val rate = rateRes.data?.goldExchangeRate ?: rateRes.goldExchangeRate
                    // Only a positive rate is taken, so 0 or a negative value cannot replace the
                    // current rate.
                    if (rate != null && rate > 0) newRate = rate
                }
            } catch (e: Exception) { Log.e("WelfareDebug", "汇率接口异常: ${e.message}") }

            // ===== 4. 签到记录+任务完成情况 =====
            try {
                val taskRes = apiService.queryTaskLists(emptyMap())
                if ((taskRes.code == 0 || taskRes.code == 200) && taskRes.data != null) {
                    val taskData = taskRes.data

                    // keepSingDays：已连续签到天数（字段在 data 内）
                    taskData.keepSingDays?.let { newSignCount = it }

                    // signFlag：今日是否已签到（字段在 data 内）
                    newSignFlag = taskData.signFlag ?: false

                    // Items are sorted by type into fresh lists: "5" entries are sign-in days, "7"
                    // only supplies the ad-video finish count, and every other type becomes a task
                    // card.
                    val parsedSignList = mutableListOf<SignDay>()
                    val parsedTasks = mutableListOf<DailyTask>()

                    taskData.taskList?.forEach { item ->
                        when (item.type) {
                            "5" -> parsedSignList.add(SignDay(item.name, item.num))
                            "7" -> newThroughVideos = item.finishTimes ?: 0
                            else -> {
                                // Types 1, 2, 3, 4 and 6 each have their own icon; any other type
                                // gets the generic one.
                                val icon = when (item.type) {
                                    "1" -> "https://cdn.app.example/buy/new_jb9.png"
                                    "2" -> "https://cdn.app.example/buy/new_jb6.png"
                                    "3" -> "https://cdn.app.example/buy/new_jb7.png"
                                    "4" -> "https://cdn.app.example/buy/new_jb8.png"
                                    "6" -> "https://cdn.app.example/buy/new_jb10.png"
                                    else -> "https://cdn.app.example/buy/newjb.png"
                                }
                                // Missing counts default to 1 required and 0 finished, and
                                // completed is true only when targetState is exactly "1".
                                parsedTasks.add(DailyTask(
                                    id = item.id,
                                    type = item.type,
                                    title = item.name,
                                    reward = item.num,
                                    integral = item.integral ?: "0",
                                    description = item.description ?: "",
                                    times = item.times ?: 1,
                                    finishTimes = item.finishTimes ?: 0,
                                    iconUrl = icon,
                                    taskState = item.taskState ?: "0",
                                    targetState = item.targetState ?: "0",
                                    completed = (item.targetState == "1")
                                ))
                            }
                        }
                    }
                    // An empty parsed list keeps the previous list, so a reply without sign-in
                    // items or without tasks does not blank that section.
                    if (parsedSignList.isNotEmpty()) { newSignList.clear(); newSignList.addAll(parsedSignList) }
                    if (parsedTasks.isNotEmpty()) { newTasks.clear(); newTasks.addAll(parsedTasks) }
                }
            } catch (e: Exception) { Log.e("WelfareDebug", "任务列表接口异常: ${e.message}") }

            // Copies from the current state rather than the snapshot taken at the start, so fields
            // this coroutine does not own, such as popups or adAwardItems, keep any newer values.
            _uiState.value = _uiState.value.copy(
                goldBalance = newGold, cashBalance = newMoney, exchangeRate = newRate,
                weekSignCount = newSignCount, signFlag = newSignFlag,
                signList = newSignList,
                dailyTasks = newTasks,
                throughVideos = newThroughVideos
            )
        }
    }

    /**
     * queryGoldAdAwardGaps — 获取广告档位进度
     * gapTimes: 已完成的轮次
     * gapNum+rand: 每轮档位，拼成如 "100+50" 的文案，未到的轮次显示 "+???"
     */
    private fun fetchAdAwardGap() {
        viewModelScope.launch {
            try {
                val res = apiService.queryGoldAdAwardGaps(emptyMap())
                // A rejected reply leaves adAwardItems unchanged.
                if (res.code != 0 && res.code != 200) return@launch
                val gapTimes = res.gapTimes ?: 0
                val gapNums = res.gapNum ?: emptyList()
                val rands = res.rand ?: emptyList()
                // Tiers up to and including index gapTimes show their random bonus, later ones
                // hide it behind "???", and only indexes below gapTimes are marked claimed.
                // Example: gapNum [100,200,300], rand [50,0,80] and gapTimes 1 give "100+50"
                // claimed, "200" open and "300+???" open.
                val newItems = gapNums.mapIndexed { i, startNum ->
                    val randVal = rands.getOrElse(i) { 0 }
                    val text = when {
                        i <= gapTimes -> if (randVal == 0) "$startNum" else "$startNum+$randVal"
                        else -> if (randVal == 0) "$startNum" else "$startNum+???"
                    }
                    AdAwardItem(text, i < gapTimes)
                }
                _uiState.value = _uiState.value.copy(
                    adAwardItems = newItems
                )
            } catch (e: Exception) { Log.e("WelfareDebug", "广告档位接口异常: ${e.message}") }
        }
    }

    /**
     * queryGoldDoSigns — 执行签到
     */
    fun doSignIn() {
        viewModelScope.launch {
            val currentState = _uiState.value

            // Stops a second sign-in on the same day before any request is sent.
            if (currentState.signFlag) {
                Log.e("WelfareDebug", "[拦截] 今日已签到")
                _uiState.value = currentState.copy(showSignInModal = false, toastMessage = "今日已签到")
                return@launch
            }

            val currentDay = currentState.weekSignCount
            // weekSignCount works as the 0-based index of today's entry in signList; once it
            // reaches the list size there is no day left to sign, so a count of 7 with 7 days
            // sends nothing.
            if (currentDay >= currentState.signList.size) {
                Log.e("WelfareDebug", "[拦截] 签到天数已满或列表为空")
                _uiState.value = currentState.copy(showSignInModal = false)
                return@launch
            }

            try {
                val uid = StorageManager.getUserInfo()?.uid ?: "0"
                // taskId is 1-based, so a count of 2 sends taskId 3. With no stored user, the uid
                // falls back to "0".
                val params = mapOf("taskId" to (currentDay + 1), "userUid" to uid)
                val response = apiService.queryGoldDoSigns(params)
                Log.e("WelfareDebug", "签到接口返回: $response")

                if (response.code == 0 || response.code == 200) {
                    // The reward comes from the local list, not from the response. With a count of
                    // 2 and the seeded list, "3500" is added to the balance and the count becomes
                    // 3. A non-numeric amount adds 0.
                    val gotAmount = currentState.signList[currentDay].num
                    val nextDayNum = currentState.weekSignCount + 1
                    val newGoldVal = _uiState.value.goldBalance + (gotAmount.toIntOrNull() ?: 0)
                    // This copies from the state as it is now, so a refresh that landed during the
                    // request is kept.
                    _uiState.value = _uiState.value.copy(
                        goldBalance = newGoldVal,
                        weekSignCount = nextDayNum,
                        signFlag = true,
                        showSignInModal = false,
                        showRewardPopup = true,
                        rewardAmount = gotAmount
                    )
                    // The statistics call runs only after the state is updated, and its failure is
                    // only logged; it does not undo the sign-in.
                    try {
                        apiService.querySignAdStatisticss(mapOf("num" to gotAmount))
                    } catch (e: Exception) { Log.e("WelfareDebug", "签到埋点异常: ${e.message}") }
                } else {
                    Log.e("WelfareDebug", "签到被后端拒绝: ${response.msg}")
                    _uiState.value = _uiState.value.copy(
                        showSignInModal = false,
                        toastMessage = response.msg ?: "签到失败，请稍后重试"
                    )
                }
            } catch (e: Exception) {
                Log.e("WelfareDebug", "签到接口网络异常: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    showSignInModal = false,
                    toastMessage = "网络异常，请稍后重试"
                )
            }
        }
    }

    /**
     * queryGoldReceives — 领取金币
     */
    fun doReceiveTaskReward(task: DailyTask) {
        // Unlike doSignIn, the request and the state writes here run on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val params = mapOf("taskId" to task.id)
                val response = apiService.queryGoldReceives(params)
                Log.e("WelfareDebug", "领取金币接口返回: $response")

                if (response.code == 0 || response.code == 200) {
                    // Uses integral unless it is blank or "0", and reward otherwise. For example,
                    // integral "0" with reward "990" adds 990.
                    val addedAmount = task.integral.ifBlank { task.reward }.let { if (it == "0") task.reward else it }
                    // Only the task with the same id is marked done; the other tasks are kept as
                    // they are.
                    val updatedTasks = _uiState.value.dailyTasks.map {
                        if (it.id == task.id) it.copy(targetState = "1", completed = true) else it
                    }
                    _uiState.value = _uiState.value.copy(
                        goldBalance = _uiState.value.goldBalance + (addedAmount.toIntOrNull() ?: 0),
                        dailyTasks = updatedTasks,
                        showRewardPopup = true,
                        rewardAmount = addedAmount
                    )
                } else {
                    Log.e("WelfareDebug", "领取金币被拒绝: ${response.msg}")
                    _uiState.value = _uiState.value.copy(
                        toastMessage = response.msg ?: "领取失败"
                    )
                }
            } catch (e: Exception) {
                Log.e("WelfareDebug", "领取金币接口异常: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    toastMessage = "网络异常，请稍后重试"
                )
            }
        }
    }

    fun updateSignInModalState(show: Boolean) { _uiState.value = _uiState.value.copy(showSignInModal = show) }
    fun updateRewardPopupState(show: Boolean) { _uiState.value = _uiState.value.copy(showRewardPopup = show) }
    /**
     * Clears both message fields at once, so a toast and an ad error that are shown together are
     * dismissed together.
     */
    fun clearToastMessage() { _uiState.value = _uiState.value.copy(toastMessage = "", adErrorMsg = "") }

    // =====================================================================
    // 广告领取逻辑
    // =====================================================================

    /**
     * 调用广告密钥接口，成功后回调 onReadyToShow 展示广告。
     */
    fun fetchAdKeyAndShowAd(onReadyToShow: () -> Unit) {
        // While a key request is pending, further taps are ignored. Only applyAdKeyResult and
        // showAdKeyNetworkError clear this flag.
        if (_uiState.value.isAdLoading) return
        // The button text depends on whether the ad is already loaded; load is called again in
        // either case.
        _uiState.value = _uiState.value.copy(isAdLoading = true, adButtonText = if (RewardAdManager.isReady()) "去领取" else "广告准备中...")
        RewardAdManager.load()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.queryGoldAdAwardKeys(emptyMap())
                // Switches back to Main so that onReadyToShow, which displays the ad, runs on the
                // UI thread.
                withContext(Dispatchers.Main) {
                    applyAdKeyResult(response, onReadyToShow)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showAdKeyNetworkError()
                }
            }
        }
    }

    private fun applyAdKeyResult(res: GoldAdAwardKeyResponse, onReadyToShow: () -> Unit) {
        val currentState = _uiState.value
        // The loading flag is cleared first, whatever the outcome.
        _uiState.value = currentState.copy(
            isAdLoading = false,
            adButtonText = "去领取"
        )

        if (res.code != 0 && res.code != 200) {
            // Code 500 defaults to the daily-limit message and other failures to a generic one; in
            // both cases the ad is not shown and adAwardKey keeps its previous value.
            if (res.code == 500) {
                _uiState.value = _uiState.value.copy(
                    adErrorMsg = res.msg ?: "今日广告已达上限"
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    adErrorMsg = res.msg ?: "获取广告失败"
                )
            }
        } else {
            // The key must be stored before onReadyToShow, because onAdRewarded reads it once the
            // ad has been watched. A missing key is stored as an empty string.
            adAwardKey = res.key ?: ""
            onReadyToShow()
        }
    }

    /**
     * Leaves the same loading and button state as applyAdKeyResult, with a network message.
     */
    private fun showAdKeyNetworkError() {
        val currentState = _uiState.value
        _uiState.value = currentState.copy(
            isAdLoading = false,
            adButtonText = "去领取",
            adErrorMsg = "网络异常，请稍后再试"
        )
    }

    /**
     * 广告看完后调用 queryGoldAdAwardGolds 领取奖励
     * adKeepNum=1 时 keepAward 传0，其余传 adNextAward
     */
    fun onAdRewarded() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // rsaEncrypt returns null on failure, and an empty encodeKey is then sent.
                val encodeKey = rsaEncrypt(adAwardKey)
                val uid = StorageManager.getUserInfo()?.uid ?: ""
                // The first ad of a round sends keepAward 0; later ads send the nextAward returned
                // for the previous ad. The uid falls back to an empty string.
                val keepAward = if (adKeepNum == 1) 0 else _uiState.value.adNextAward
                Log.d("WelfareAd", "onAdRewarded: adKeepNum=$adKeepNum, keepCount=$keepAward")
                val result = apiService.queryGoldAdAwardGolds(mapOf(
                    "uid" to uid,
                    "keepNum" to adKeepNum,
                    "keepAward" to keepAward,
                    "encodeKey" to (encodeKey ?: "")
                ))
                withContext(Dispatchers.Main) {
                    applyAdRewardResult(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showAdRewardError(e)
                }
            }
        }
    }

    private fun applyAdRewardResult(res: GoldAdAwardGoldResponse) {
        if (res.code == 0 || res.code == 200) {
            // For the first ad, the award is read from the tier at the claimed count; later ads
            // use the adNextAward from the previous reply. Example: with "100+50" claimed and
            // "200" open, gapTimes is 1 and the award is 200.
            val gapTimes = getCurrentGapTimes()
            val currentAward = if (adKeepNum == 1) getCurrentGapAward(gapTimes) else _uiState.value.adNextAward
            // A missing nextAward is stored as 0, and that 0 is what the next ad in the round both
            // sends and credits.
            val nextAward = res.nextAward ?: 0

            // 判断是否达到5次上限
            if (adKeepNum >= 5) {
                Log.d("WelfareAd", "已看满5次，自动结束本轮")
                adKeepNum = 1
                _uiState.value = _uiState.value.copy(
                    goldBalance = _uiState.value.goldBalance + currentAward,
                    adNextAward = nextAward,
                    adCurrentAward = currentAward,
                    adLimitReachedResult = true
                )
                resetAdAwardGap()
            } else {
                Log.d("WelfareAd", "第${adKeepNum}次完成，弹继续看弹窗，下次可得 $nextAward")
                _uiState.value = _uiState.value.copy(
                    goldBalance = _uiState.value.goldBalance + currentAward,
                    showAdTip = true,
                    adNextAward = nextAward,
                    adCurrentAward = currentAward
                )
            }
            // Tiers are reloaded after every success so isClaimed follows the server. In the
            // fifth-ad case, resetAdAwardGap reloads them once more after its reset.
            fetchAdAwardGap()
        } else {
            Log.w("WelfareAd", "发放金币接口失败: ${res.msg}")
            // A failed award ends the round locally, so the next ad starts again with keepAward 0.
            adKeepNum = 1
            _uiState.value = _uiState.value.copy(
                adErrorMsg = res.msg ?: "领取失败"
            )
        }
    }

    private fun showAdRewardError(e: Exception) {
        Log.e("WelfareAd", "发放金币接口异常: ${e.message}")
        adKeepNum = 1
        _uiState.value = _uiState.value.copy(
            adErrorMsg = "网络异常，请稍后再试"
        )
    }

    /**
     * 广告关闭但未获得奖励，说明没看完
     */
    fun onAdClosedWithoutReward() {
        Log.d("WelfareAd", "onAdClosedWithoutReward: adKeepNum=$adKeepNum")
        // 重置进度
        if (adKeepNum > 1) {
            // Only a round that is already past its first ad is reset and toasted; closing the
            // first ad changes nothing.
            adKeepNum = 1
            resetAdAwardGap()
            _uiState.value = _uiState.value.copy(toastMessage = "未完成观看")
        }
    }

    /**
     * 继续看广告：弹 adObtain 弹窗，2秒后关弹窗，adKeepNum 加一并重新拉取广告密钥展示广告
     */
    fun onAdRewardContinue(onReadyToShow: () -> Unit) {
        _uiState.value = _uiState.value.copy(showAdTip = false, showAdObtain = true)
        viewModelScope.launch {
            // The delay keeps the obtain popup visible for two seconds. The counter rises only
            // after it, so the next key request and the next onAdRewarded see the new value, and
            // the isAdLoading guard applies again.
            delay(2000)
            _uiState.value = _uiState.value.copy(showAdObtain = false)
            adKeepNum += 1
            Log.d("WelfareAd", "继续看广告，adKeepNum 递增至 $adKeepNum")
            fetchAdKeyAndShowAd(onReadyToShow)
        }
    }

    /**
     * 用户点了"不看了"：主线程弹 adObtain，2秒后调 setGap 结束
     */
    fun onAdRewardClose() {
        // The counter is reset at once, while the server reset waits until the popup has been
        // closed.
        adKeepNum = 1
        _uiState.value = _uiState.value.copy(showAdTip = false, showAdObtain = true)
        viewModelScope.launch {
            delay(2000)
            _uiState.value = _uiState.value.copy(showAdObtain = false)
            Log.d("WelfareAd", "用户选择不看了，调 setGap 结束本轮")
            resetAdAwardGap()
        }
    }

    fun dismissAdObtain() {
        _uiState.value = _uiState.value.copy(showAdObtain = false)
    }

    fun dismissAdLimitReached() {
        _uiState.value = _uiState.value.copy(adLimitReachedResult = false)
    }

    /**
     * 广告奖励流程结束时调用 setGap 重置进度，然后重新拉取档位
     */
    private fun resetAdAwardGap() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Tiers are reloaded only after the reset call succeeds; if it throws, the old
                // tiers stay.
                apiService.queryGoldAdAwardSetGaps(emptyMap())
                fetchAdAwardGap()
            } catch (e: Exception) {
                Log.e("WelfareDebug", "重置广告进度异常: ${e.message}")
            }
        }
    }

    /** 获取当前 gapTimes（已完成轮次数，从 adAwardItems 动态计算） */
    private fun getCurrentGapTimes(): Int = _uiState.value.adAwardItems.count { it.isClaimed }

    /** 获取当前轮次的金币奖励（从 adAwardItems 文案中提取，如 "100+50" → 150，按 "+" 分割累加） */
    private fun getCurrentGapAward(gapTimes: Int): Int {
        // Returns 0 when the index is past the end, for example when every tier is claimed.
        val item = _uiState.value.adAwardItems.getOrNull(gapTimes) ?: return 0
        // Each part between "+" signs is summed and non-numeric parts count as 0, so "100+50"
        // gives 150 and "300+???" gives 300.
        return item.displayText.split("+").sumOf { it.trim().toIntOrNull() ?: 0 }
    }

    /**
     * RSA 公钥加密 adAwardKey，失败返回 null
     */
    private fun rsaEncrypt(plainText: String): String? {
        // Parses the embedded X.509 public key on every call and encrypts the UTF-8 bytes with
        // PKCS#1 v1.5 padding. Any exception gives null, including input longer than the key size
        // allows.
        return try {
            // RSA 公钥，用于加密广告密钥
            val rsaPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApRkRdNucQlxfFRH6NRXDjXYWkEE2B2/o/oeZp9vm1QVAgk1NbOmBhhVNP+YzuRjMYPXHos/+hb3gwJbakIgPut76gNPK/ETNHtPf8wFj+D5RxOuxMpPoZNB4hSbS5VkVIvFl+5N3lNqDI3v1je8RTJ5t5BNnBRkviwlfpjLa5jhBOtjWR65ZiBfZosBSJ85TIM5FN9aP4kpoSuW0vHrAV+mAUeV8dLieUFtt1o3DW+XKTqsqJ0g3IU7unYg7UAdt7WI++x+AaH2QPvXP22T1slP2B6ZUWfjHksQsX9OInfXdR/4Rd9nzpq/hkP1Nm4M1GNCskkniIEB8fxQScTQjoQIDAQAB"
            val keyBytes = Base64.decode(rsaPublicKey, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // With Base64.DEFAULT, the output includes line breaks and a trailing newline.
            Base64.encodeToString(encrypted, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("WelfareDebug", "RSA加密失败: ${e.message}")
            null
        }
    }
}
