package com.example.myapplication2.ui

internal suspend fun WelfareViewModel.showAdRewardError(e: Exception) {
    android.util.Log.e("WelfareAd", "发放金币接口异常: ${e.message}")
    // An exception restarts the round, just as a failed response does.
    adKeepNum = 1
    _uiState.value = _uiState.value.copy(
        adErrorMsg = "网络异常，请稍后再试"
    )
}
