/*
 * Keeps two independent paginated watch-history lists, short videos and short dramas, for the UI
 * to observe through read-only StateFlows. Each list has its own page counter, end-of-data flag
 * and in-flight guard, and fetching one never touches the other's state. The video list starts
 * loading when the ViewModel is created, while the drama list waits until its tab is first
 * selected. Each fetch requests ten records and appends them to what is already shown.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.WatchLogItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WatchHistoryViewModel : ViewModel() {
    private val _videoList = MutableStateFlow<List<WatchLogItem>>(emptyList())
    val videoList: StateFlow<List<WatchLogItem>> = _videoList.asStateFlow()
    private val _isVideoLoading = MutableStateFlow(false)
    val isVideoLoading: StateFlow<Boolean> = _isVideoLoading.asStateFlow()
    /**
     * Next page to request, starting at 1; it only advances after a successful non-empty page, so
     * a failed or rejected request retries the same page.
     */
    private var videoPage = 1
    private var videoHasMore = true
    /**
     * Set synchronously before the coroutine launches, so a repeat call made while a request is in
     * flight returns at once; the StateFlow only mirrors it for the UI.
     */
    private var isVideoLoadingFlag = false

    private val _dramaList = MutableStateFlow<List<WatchLogItem>>(emptyList())
    val dramaList: StateFlow<List<WatchLogItem>> = _dramaList.asStateFlow()
    private val _isDramaLoading = MutableStateFlow(false)
    val isDramaLoading: StateFlow<Boolean> = _isDramaLoading.asStateFlow()
    private var dramaPage = 1
    private var dramaHasMore = true
    private var isDramaLoadingFlag = false

    init {
        fetchVideoList()
    }

    fun onVideoTabSelected() {
        // Loads only when nothing is shown yet and no request is running; later pages need
        // explicit fetch calls.
        if (_videoList.value.isEmpty() && !isVideoLoadingFlag) {
            fetchVideoList()
        }
    }

    fun onDramaTabSelected() {
        if (_dramaList.value.isEmpty() && !isDramaLoadingFlag) {
            fetchDramaList()
        }
    }

    fun fetchVideoList() {
        // After two non-empty pages videoPage is 3; if page 3 comes back empty, videoHasMore
        // becomes false and nothing here resets it.
        if (isVideoLoadingFlag || !videoHasMore) return
        isVideoLoadingFlag = true
        _isVideoLoading.value = true
        viewModelScope.launch {
            try {
                val req: Map<String, Any> = mapOf("pageNum" to videoPage, "pageSize" to 10)
                val response = RetrofitClient.api.queryShortVideoWatchLogLists(req)
                // Any other code, or null data, leaves both the list and the page counter
                // unchanged.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val list = response.data.records ?: emptyList()
                    // Assigning a new concatenated list makes the StateFlow emit.
                    _videoList.value = _videoList.value + list
                    // An empty page means there is nothing more to load
                    if (list.isEmpty()) {
                        videoHasMore = false
                    } else {
                        videoPage++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs even when the request throws, so a later call can retry.
                isVideoLoadingFlag = false
                _isVideoLoading.value = false
            }
        }
    }

    fun fetchDramaList() {
        // Same guard and paging rules as the video list, using the drama state only.
        if (isDramaLoadingFlag || !dramaHasMore) return
        isDramaLoadingFlag = true
        _isDramaLoading.value = true
        viewModelScope.launch {
            try {
                val req: Map<String, Any> = mapOf("pageNum" to dramaPage, "pageSize" to 10)
                val response = RetrofitClient.api.queryShortDramaWatchLogLists(req)
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val list = response.data.records ?: emptyList()
                    _dramaList.value = _dramaList.value + list
                    // An empty page means there is nothing more to load
                    if (list.isEmpty()) {
                        dramaHasMore = false
                    } else {
                        dramaPage++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isDramaLoadingFlag = false
                _isDramaLoading.value = false
            }
        }
    }

}
