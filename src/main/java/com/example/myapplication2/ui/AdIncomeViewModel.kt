/*
 * Pages ad income rows in from the API and lets each row expand to load its own paged detail
 * records. fetchList appends pages of 10 to the rows flow. toggleExpand flips a row's expanded
 * state and, on a first expansion with no details, starts fetchDetails with reset. fetchDetails
 * marks the row as loading and later writes details, the next page and the more-flag back into
 * whatever row sits at the same index. Every state change publishes a new list, so StateFlow
 * collectors see a new value.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdIncomeViewModel : ViewModel() {

    private val _rows = MutableStateFlow<List<AdIncomeRow>>(emptyList())
    val rows: StateFlow<List<AdIncomeRow>> = _rows.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Next list page to request; starts at 1 and moves on only after a non-empty page.
     */
    private var page = 1
    /**
     * Cleared once a page comes back empty; from then on fetchList returns without requesting.
     */
    private var hasMore = true

    /**
     * Plain guard set before the coroutine launches, so a second call made before the first
     * finishes returns early.
     */
    private var isLoadingFlag = false

    init {
        fetchList()
    }

    fun fetchList() {
        if (isLoadingFlag || !hasMore) return
        isLoadingFlag = true
        _isLoading.value = true

        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.getAdIncomeList(
                    mapOf(
                        "pageNum" to page,
                        "pageSize" to 10
                    )
                )
                // Both 0 and 200 count as success
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    // Null records count as an empty page, which ends paging.
                    val newItems = response.data.records ?: emptyList()
                    val newRows = newItems.map { AdIncomeRow(item = it) }
                    // Appends, so page 2's rows follow page 1's.
                    _rows.value = _rows.value + newRows
                    
                    // A short page still advances: page 3 returning 4 items moves on to page 4,
                    // and only an empty page stops paging.
                    if (newItems.isNotEmpty()) {
                        page++
                    } else {
                        hasMore = false
                    }
                }
            } catch (e: Exception) {
                // Page and hasMore stay unchanged, so the next call retries the same page.
                e.printStackTrace()
            } finally {
                // Runs after success, an error code or an exception alike, so the guard is always
                // released.
                isLoadingFlag = false
                _isLoading.value = false
            }
        }
    }

    fun toggleExpand(index: Int) {
        val row = _rows.value.getOrNull(index) ?: return
        val isExpanding = !row.expanded
        
        val newRows = _rows.value.toMutableList()
        newRows[index] = row.copy(expanded = isExpanding)
        _rows.value = newRows

        // Collapsing, or expanding a row that already has details, sends no request.
        if (isExpanding && row.details.isEmpty()) {
            fetchDetails(index, reset = true)
        }
    }

    /**
     * reset starts at page 1 and replaces details; otherwise it requests row.detailPage and
     * appends. It returns early if the index is out of range, the row is already loading or ymd is
     * null.
     */
    fun fetchDetails(index: Int, reset: Boolean = false) {
        val row = _rows.value.getOrNull(index) ?: return
        if (row.isDetailLoading) return
        val ymd = row.item.ymd ?: return

        val pageNum = if (reset) 1 else row.detailPage
        
        val newRowsLoading = _rows.value.toMutableList()
        newRowsLoading[index] = row.copy(isDetailLoading = true)
        _rows.value = newRowsLoading

        viewModelScope.launch {
            try {
                val pageSize = 10
                val response = RetrofitClient.api.getAdIncomeDetailList(pageNum, pageSize, ymd)
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val newItems = response.data.records ?: emptyList()
                    
                    // Re-read the row from the latest state
                    val latestRow = _rows.value.getOrNull(index) ?: return@launch
                    val combinedDetails = if (reset) newItems else latestRow.details + newItems
                    
                    val newRowsResult = _rows.value.toMutableList()
                    // hasMore means a full page came back: 10 items from page 1 gives true and
                    // detailPage 2, while 7 items gives false.
                    newRowsResult[index] = latestRow.copy(
                        details = combinedDetails,
                        detailPage = pageNum + 1,
                        hasMore = newItems.size >= pageSize,
                        isDetailLoading = false
                    )
                    _rows.value = newRowsResult
                } else {
                     // An error code only clears the loading mark, keeping existing details and
                     // detailPage.
                     val newRowsError = _rows.value.toMutableList()
                     val latestRow = _rows.value.getOrNull(index) ?: return@launch
                     newRowsError[index] = latestRow.copy(isDetailLoading = false)
                     _rows.value = newRowsError
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Same recovery as an error code, so the row can be retried.
                val newRowsError = _rows.value.toMutableList()
                val latestRow = _rows.value.getOrNull(index) ?: return@launch
                newRowsError[index] = latestRow.copy(isDetailLoading = false)
                _rows.value = newRowsError
            }
        }
    }
}
