package com.example.myapplication2.ui

internal suspend fun WelfareViewModel.showAdKeyNetworkError() {
    val currentState = _uiState.value
    // This gives the same button reset as a failed key response, but with a fixed network message.
    _uiState.value = currentState.copy(
        isAdLoading = false,
        adButtonText = "去领取",
        adErrorMsg = "网络异常，请稍后再试"
    )
}
