/*
 * Loads the income screen's three amounts from two network requests run in parallel, and exposes
 * them to the UI as read-only StateFlows together with a loading flag and a toast message.
 * fetchData runs once from init and can be called again to refresh. isLoading stays true until
 * both requests have finished. The UI should call clearToast after showing a message, since
 * setting the same text again on a StateFlow does not emit a second time.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的收益 ViewModel
 * - getUserMallBalance -> 商城余额(mallUsableSum)、广告总余额(adSum)
 * - getTeamAgentMyInfo -> 今日广告收益(todayAdSum)
 */
class MyIncomeViewModel : ViewModel() {

    // 商城余额（使用）
    private val _mallUsableSum = MutableStateFlow(0L)
    val mallUsableSum: StateFlow<Long> = _mallUsableSum.asStateFlow()

    // 广告总余额
    private val _adSum = MutableStateFlow(0L)
    val adSum: StateFlow<Long> = _adSum.asStateFlow()

    // 今日广告收益
    private val _todayAdSum = MutableStateFlow(0L)
    val todayAdSum: StateFlow<Long> = _todayAdSum.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    init {
        fetchData()
    }

    fun fetchData() {
        // Set before launching, so the flag is already true when fetchData returns, before the
        // coroutine has started.
        _isLoading.value = true
        viewModelScope.launch {
            try {
                // 等待两个请求都结束后再结束加载状态
                coroutineScope {
                    // Each child catches its own exception, so one failed request does not cancel
                    // the other or skip the finally block.
                    launch {
                        try {
                            val resp = RetrofitClient.api.getUserMallBalance(emptyMap())
                            // Amounts change only when data is non-null and the code is 0 or 200;
                            // otherwise the previous values stay. Null fields inside data become
                            // 0.
                            resp.data?.let { bal ->
                                if (resp.code == 0 || resp.code == 200) {
                                    _mallUsableSum.value = bal.mallUsableSum ?: 0L
                                    _adSum.value = bal.adSum ?: 0L
                                }
                            }
                        } catch (e: Exception) { e.printStackTrace(); _toast.value = "网络异常，请稍后重试" }
                    }
                    launch {
                        try {
                            val resp = RetrofitClient.api.getTeamAgentMyInfo(emptyMap())
                            // Unlike the mall request, a failure here is only printed and sets no
                            // toast.
                            if (resp.code == 0 || resp.code == 200) {
                                _todayAdSum.value = resp.todayAdSum ?: 0L
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun showWithdrawTip() {
        _toast.value = "请到微信小程序进行提现"
    }

    fun clearToast() { _toast.value = null }
}
