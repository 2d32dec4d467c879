/*
 * Loads team income records ten per page and exposes the growing list and a loading flag as
 * StateFlows. The first page is requested on construction. Each later fetchList call appends the
 * next page, until a page comes back empty.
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

class TeamIncomeViewModel : ViewModel() {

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
        // The flag is set synchronously, so a second call made before the coroutine finishes
        // returns at once.
        if (isLoadingFlag || !hasMore) return
        
        isLoadingFlag = true
        _isLoading.value = true
        
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "pageNum" to page,
                    "pageSize" to 10
                )
                
                val response = RetrofitClient.api.getTeamIncomeList(params)
                
                // Success needs code 0 or 200 and non-null data. Any other result or exception
                // leaves page and hasMore as they are, so the next call asks for the same page
                // again.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val newItems = response.data.records ?: emptyList()
                    
                    _list.value = _list.value + newItems
                    
                    if (newItems.isNotEmpty()) {
                        page++
                    } else {
                        hasMore = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs after success, failure or exception, so a failed load never blocks later
                // calls.
                isLoadingFlag = false
                _isLoading.value = false
            }
        }
    }
}
