/*
 * Holds the team screen's state: partner totals and level counts from one request, and a paged,
 * filterable member list from another. The UI reads the read-only StateFlows and calls
 * onTabSelected or onKeywordChange, and both of those end in fetchList(true), which resets paging
 * and reloads page one. The page, hasMore and isLoadingFlag fields keep one list request running
 * at a time.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.TeamMemberItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MyTeamViewModel : ViewModel() {

    private val _agentTeamSum = MutableStateFlow(0L)
    val agentTeamSum: StateFlow<Long> = _agentTeamSum.asStateFlow()

    private val _todayAgentTeamSum = MutableStateFlow(0L)
    val todayAgentTeamSum: StateFlow<Long> = _todayAgentTeamSum.asStateFlow()

    private val _level1Num = MutableStateFlow(0)
    val level1Num: StateFlow<Int> = _level1Num.asStateFlow()

    private val _level2Num = MutableStateFlow(0)
    val level2Num: StateFlow<Int> = _level2Num.asStateFlow()

    private val _teamList = MutableStateFlow<List<TeamMemberItem>>(emptyList())
    val teamList: StateFlow<List<TeamMemberItem>> = _teamList.asStateFlow()

    private val _isListLoading = MutableStateFlow(false)
    val isListLoading: StateFlow<Boolean> = _isListLoading.asStateFlow()

    /**
     * The tab is sent as agentLevel, so the first list load in init asks with agentLevel 1.
     */
    private val _selectedTab = MutableStateFlow(1)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /**
     * page is the next page to request, hasMore turns false after an empty page, and isLoadingFlag
     * blocks a second load while one is running.
     */
    private var page = 1
    private var hasMore = true
    private var isLoadingFlag = false
    private var debounceJob: Job? = null
    private var listJob: Job? = null

    init {
        fetchInfo()
        fetchList(true)
    }

    fun fetchInfo() {
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.getTeamPartnerInfo()
                // Codes 0 and 200 both count as success. Any other code keeps the previous totals,
                // and a null field becomes zero.
                if (resp.code == 0 || resp.code == 200) {
                    _agentTeamSum.value = resp.agentTeamSum ?: 0L
                    _todayAgentTeamSum.value = resp.todayAgentTeamSum ?: 0L
                    _level1Num.value = resp.level1AgentNum ?: 0
                    _level2Num.value = resp.level2AgentNum ?: 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun onTabSelected(tab: Int) {
        // Selecting the current tab again does not wipe and reload the list.
        if (_selectedTab.value == tab) return
        _selectedTab.value = tab
        fetchList(true)
    }

    fun onKeywordChange(kw: String) {
        _keyword.value = kw
        // Each keystroke cancels the pending reload and restarts the 300 ms wait, so typing "abc"
        // quickly gives one reset with "abc".
        debounceJob?.cancel()
        debounceJob = viewModelScope.launch {
            delay(300)
            fetchList(true)
        }
    }

    fun fetchList(reset: Boolean = false) {
        if (reset) {
            page = 1
            hasMore = true
            // Cancelling an older request still running and clearing the flag lets a reset start
            // a first-page load, and keeps the old tab's or keyword's records out of it.
            listJob?.cancel()
            isLoadingFlag = false
            _teamList.value = emptyList()
        }
        // Without reset, a call made while loading or after an empty page returns here, so two
        // quick scrolls to the end send one request.
        if (isLoadingFlag || !hasMore) return
        isLoadingFlag = true
        _isListLoading.value = true

        listJob = viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.getTeamPartnerAgents(
                    mapOf(
                        "pageNum" to page,
                        "pageSize" to 10,
                        "agentLevel" to _selectedTab.value,
                        "keyWords" to _keyword.value
                    )
                )
                if (resp.code == 0 || resp.code == 200) {
                    val newRecords = resp.data?.records ?: emptyList()
                    // Records are appended, so pages 1 and 2 give up to 20 items. A null data or
                    // null records adds nothing.
                    _teamList.value = _teamList.value + newRecords
                    
                    // Only an empty page ends paging. A short page of 3 still advances page, so
                    // one more request is needed before hasMore turns false.
                    if (newRecords.isNotEmpty()) {
                        page++
                    } else {
                        hasMore = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs on failure too, so a later call can retry the same page; page advances
                // only on success. A request cancelled by a reset leaves the flags to the reset's.
                if (isActive) {
                    isLoadingFlag = false
                    _isListLoading.value = false
                }
            }
        }
    }
}
