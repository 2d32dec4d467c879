package com.example.myapplication2.ui

import com.example.myapplication2.network.GoldAdAwardGoldResponse

internal suspend fun WelfareViewModel.applyAdRewardResult(res: GoldAdAwardGoldResponse) {
    if (res.code == 0 || res.code == 200) {
        val gapInfo = getCurrentGapTimes()
        // The first view of a round pays the gap award. Later views pay the adNextAward saved from
        // the previous response.
        val currentAward = if (adKeepNum == 1) getCurrentGapAward(gapInfo) else _uiState.value.adNextAward
        val nextAward = res.keepAward ?: 0

        // 判断是否达到5次上限
        if (adKeepNum >= 5) {
            android.util.Log.d("WelfareAd", "已看满5次，自动结束本轮")
            // The fifth view ends the round, so the next view starts again at the gap award.
            adKeepNum = 1
            _uiState.value = _uiState.value.copy(
                goldBalance = _uiState.value.goldBalance + currentAward,
                adNextAward = nextAward,
                adCurrentAward = currentAward,
                adLimitReachedResult = true
            )
            resetAdAwardGap()
        } else {
            android.util.Log.d("WelfareAd", "第${adKeepNum}次完成，弹继续看弹窗，下次可得 $nextAward")
            _uiState.value = _uiState.value.copy(
                goldBalance = _uiState.value.goldBalance + currentAward,
                adContinueAvailable = true,
                adNextAward = nextAward,
                adCurrentAward = currentAward
            )
        }
        // The gap is refreshed after both success branches.
        fetchAdAwardGap()
    } else {
        android.util.Log.w("WelfareAd", "发放金币接口失败: ${res.msg}")
        // A failed payout also restarts the round count.
        adKeepNum = 1
        _uiState.value = _uiState.value.copy(
            adErrorMsg = res.msg ?: "领取失败"
        )
    }
}
