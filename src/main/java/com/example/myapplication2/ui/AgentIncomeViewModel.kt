/*
 * Keeps a growing list of team income items for the UI, loaded in pages of 10 starting at
 * construction. fetchList requests the current page through getAdIncomeList, appends its records
 * and advances the page. isLoadingFlag blocks overlapping calls, while isLoading tells observers a
 * request is running.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.TeamIncomeItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AgentIncomeViewModel : ViewModel() {

    private val _list = MutableStateFlow<List<TeamIncomeItem>>(emptyList())
    val list: StateFlow<List<TeamIncomeItem>> = _list.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var page = 1
    private var hasMore = true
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
                    mapOf("pageNum" to page, "pageSize" to 10)
                )
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val newItems = response.data.records ?: emptyList()
                    _list.value = _list.value + newItems
                    // An empty or null records page sets hasMore false, so every later call
                    // returns at the guard.
                    if (newItems.isNotEmpty()) {
                        page++
                    } else {
                        hasMore = false
                    }
                }
            } catch (e: Exception) {
                // A failed request leaves page unchanged, so the next call retries it.
                e.printStackTrace()
            } finally {
                isLoadingFlag = false
                _isLoading.value = false
            }
        }
    }
}
