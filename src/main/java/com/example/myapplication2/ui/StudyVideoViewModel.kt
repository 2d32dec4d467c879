/*
 * Loads videos for one cid page by page, fifteen per request, and publishes the growing list and a
 * loading state as StateFlows. init resets paging and starts the first request whenever the cid
 * changes, while fetchList appends the next page and is the call for later pages. isLoadingFlag
 * keeps one request in flight at a time. hasMore stops further requests after an empty page until
 * init receives a different cid.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StudyVideoModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StudyVideoViewModel : ViewModel() {

    private val _videoList = MutableStateFlow<List<StudyVideoModel>>(emptyList())
    val videoList: StateFlow<List<StudyVideoModel>> = _videoList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var page = 1
    private var cid = ""
    private var isLoadingFlag = false
    private var fetchJob: Job? = null
    private var hasMore = true

    fun init(cid: String) {
        // Calling again with the same cid keeps the loaded list and current page instead of
        // starting over.
        if (this.cid == cid) return
        this.cid = cid
        page = 1
        hasMore = true
        // A page still loading for the previous cid is dropped.
        fetchJob?.cancel()
        isLoadingFlag = false
        _videoList.value = emptyList()
        fetchList()
    }

    fun fetchList() {
        // Skipped while a request is running or after an empty page; for example, a second call
        // made while page 2 is loading does nothing.
        if (isLoadingFlag || !hasMore) return
        isLoadingFlag = true
        _isLoading.value = true

        fetchJob = viewModelScope.launch {
            try {
                val params = mapOf(
                    "cid" to cid,
                    "pageNum" to page,
                    "pageSize" to 15
                )
                val response = RetrofitClient.api.queryStudyByCidLists(params)
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val records = response.data.records ?: emptyList()
                    // New records are appended to the existing list, so pages 1 and 2 of 15 items
                    // each give a list of 30.
                    _videoList.value = _videoList.value + records
                    if (records.isNotEmpty()) {
                        page += 1
                    } else {
                        hasMore = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Cleared in finally so a failed request still allows a retry. A request cancelled
                // by init leaves it to the new cid's request.
                if (isActive) {
                    isLoadingFlag = false
                    _isLoading.value = false
                }
            }
        }
    }
}
