package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StudyCollectionModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StudyCategoryViewModel : ViewModel() {
    private val _list = MutableStateFlow<List<StudyCollectionModel>>(emptyList())
    val list: StateFlow<List<StudyCollectionModel>> = _list.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Starts at 1 and advances only after a non-empty page arrives, so a failed or rejected
     * request retries the same page.
     */
    private var page = 1
    private var cid = ""
    private var isLoadingFlag = false
    private var fetchJob: Job? = null
    private var hasMore = true // 初始为 true，允许进入时加载第一页

    fun init(cid: String) {
        // 如果 CID 没变，则不做任何重置，直接复用已有的 list 状态
        if (this.cid == cid) {
             return
        }
        // CID 变了（切换分类），才清空重置
        this.cid = cid
        this.page = 1
        this.hasMore = true
        // A page still loading for the previous cid is dropped.
        fetchJob?.cancel()
        isLoadingFlag = false
        _list.value = emptyList()
        fetchList()
    }

    fun fetchList() {
        // Blocks overlapping requests and stops paging once an empty page has been seen.
        if (isLoadingFlag || !hasMore) return // 正在加载或没有更多数据，不再请求

        isLoadingFlag = true
        _isLoading.value = true

        fetchJob = viewModelScope.launch {
            try {
                val body = mapOf("cid" to cid, "pageNum" to page, "pageSize" to 10)
                val response = RetrofitClient.api.queryStudyCollectionLists(body)

                // Any other code or a null body leaves page and hasMore untouched.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val newItems = response.data.records ?: emptyList()
                    // Appends rather than replaces: after pages 1 and 2 of size 10 the list holds
                    // up to 20 items.
                    _list.value = _list.value + newItems

                    if (newItems.isNotEmpty()) {
                        page++
                    } else {
                        // 返回空列表，说明没有更多了
                        hasMore = false
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
            finally {
                // Runs even on exception; otherwise the flag would stay set and no later fetch
                // could start. A request cancelled by init leaves it to the new cid's request.
                if (isActive) {
                    isLoadingFlag = false
                    _isLoading.value = false
                }
            }
        }
    }
}
