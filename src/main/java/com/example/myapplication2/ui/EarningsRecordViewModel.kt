/*
 * Loads the earnings records page, which has a gold (GEM) tab and a cash tab, and pages each tab
 * from its own API call into one StateFlow. Each tab keeps its own page number, has-more flag and
 * in-flight flag. init resets all of them and loads only the opening tab. switchTab loads a tab
 * only when its list is empty, and loadMore asks for the next page of the tab on screen. The
 * shared isLoading flag is cleared by one tab's request only if the other tab's request is not
 * running.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EarningsRecordViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(EarningsRecordUiState())
    /**
     * Read-only view for the UI. Every write goes through _uiState in this class.
     */
    val uiState: StateFlow<EarningsRecordUiState> = _uiState.asStateFlow()

    // 分页状态
    private var gemPage = 1
    private var gemHasMore = true
    /**
     * Set before the launch and cleared in finally. A call made while a request runs is dropped,
     * and a failed request still allows a retry. The requests run on the main thread, as the tab
     * switches do, so the flags and the state are never written from two threads.
     */
    private var gemLoading = false

    private var cashPage = 1
    private var cashHasMore = true
    private var cashLoading = false

    /**
     * Replaces the whole state, so records from any earlier call are dropped. The balances passed
     * in are only shown; neither fetch ever changes them.
     */
    fun init(initialTab: RecordTab, goldBalance: Int, cashBalance: Double) {
        gemPage = 1; gemHasMore = true; gemLoading = false
        cashPage = 1; cashHasMore = true; cashLoading = false
        _uiState.value = EarningsRecordUiState(
            goldBalance = goldBalance,
            cashBalance = cashBalance,
            currentTab = initialTab
        )
        // The other tab is not fetched until switchTab first shows it.
        if (initialTab == RecordTab.GEM) fetchGemRecords()
        else fetchCashRecords()
    }

    fun switchTab(tab: RecordTab) {
        // Picking the tab already shown does nothing, so it is never refetched this way.
        if (_uiState.value.currentTab == tab) return
        _uiState.value = _uiState.value.copy(currentTab = tab)
        // A tab that already has rows keeps them and its page number. An empty list, whether never
        // loaded or after a failed or empty first page, restarts from page 1, which also clears an
        // earlier end-of-list flag.
        if (tab == RecordTab.GEM && _uiState.value.gemRecords.isEmpty()) {
            gemPage = 1; gemHasMore = true
            fetchGemRecords()
        } else if (tab == RecordTab.CASH && _uiState.value.cashRecords.isEmpty()) {
            cashPage = 1; cashHasMore = true
            fetchCashRecords()
        }
    }

    /**
     * Does nothing while that tab is loading or once it has reached its end, because of the guard
     * in each fetch.
     */
    fun loadMore() {
        when (_uiState.value.currentTab) {
            RecordTab.GEM -> fetchGemRecords()
            RecordTab.CASH -> fetchCashRecords()
        }
    }

    private fun fetchGemRecords() {
        if (gemLoading || !gemHasMore) return
        gemLoading = true
        // Set before the launch so the UI shows loading at once.
        _uiState.value = _uiState.value.copy(isLoading = true)

        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.queryIntegralRecords(
                    mapOf("pageNum" to gemPage, "pageSize" to 10, "useType" to "")
                )
                // Both 0 and 200 count as success. Any other code, or missing data, leaves the
                // records and the page number as they were, so the same page is asked for again
                // next time.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    // A null list is treated as an empty page, and an empty page ends paging for
                    // this tab.
                    val newRecords = response.data.records ?: emptyList()
                    // isLoading stays set while the cash tab's own request runs.
                    _uiState.value = _uiState.value.copy(
                        gemRecords = _uiState.value.gemRecords + newRecords,
                        isLoading = cashLoading
                    )
                    // A short page still advances the counter. For example, pages 1 and 2 return
                    // 10 and 4 rows, so gemPage becomes 3. An empty page 3 then sets gemHasMore to
                    // false.
                    if (newRecords.isNotEmpty()) {
                        gemPage++
                    } else {
                        gemHasMore = false
                    }
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = cashLoading)
                }
            } catch (e: Exception) {
                // The error is logged and swallowed, and gemPage is unchanged, so a later loadMore
                // retries the same page.
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(isLoading = cashLoading)
            } finally {
                gemLoading = false
            }
        }
    }

    /**
     * Works the same way as fetchGemRecords, but for the cash tab with its own counters.
     */
    private fun fetchCashRecords() {
        if (cashLoading || !cashHasMore) return
        cashLoading = true
        _uiState.value = _uiState.value.copy(isLoading = true)

        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.queryGoldAdWalletLogs(
                    mapOf("pageNum" to cashPage, "pageSize" to 10, "useType" to "")
                )
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val newRecords = response.data.records ?: emptyList()
                    _uiState.value = _uiState.value.copy(
                        cashRecords = _uiState.value.cashRecords + newRecords,
                        isLoading = gemLoading
                    )
                    if (newRecords.isNotEmpty()) {
                        cashPage++
                    } else {
                        cashHasMore = false
                    }
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = gemLoading)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(isLoading = gemLoading)
            } finally {
                cashLoading = false
            }
        }
    }
}
