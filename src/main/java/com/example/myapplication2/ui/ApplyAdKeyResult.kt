package com.example.myapplication2.ui

import com.example.myapplication2.network.GoldAdAwardKeyResponse

/**
 * Codes 0 and 200 both count as success. The loading flag and button text are reset first, so
 * every outcome re-enables the button.
 */
internal suspend fun WelfareViewModel.applyAdKeyResult(res: GoldAdAwardKeyResponse, onReadyToShow: () -> Unit) {
    val currentState = _uiState.value
    _uiState.value = currentState.copy(
        isAdLoading = false,
        adButtonText = "去领取"
    )

    if (res.code != 0 && res.code != 200) {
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
        // A null key is stored as an empty string, and the ad is still shown.
        adAwardKey = res.key ?: ""
        onReadyToShow()
    }
}
