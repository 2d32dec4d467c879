/*
 * Holds four notification lists (likes, comments, fans, followed users) as StateFlows and fills
 * them page by page from RetrofitClient.api. init picks a category by number, resets paging,
 * clears all four lists, starts the first fetch and sends a mark-read call. fetchList then appends
 * further pages for whichever category is current. The fields currentType, page, hasMore,
 * isLoadingFlag and fetchJob are shared by every method, so a category loads nothing until init
 * has set it. Follow and unfollow actions post to one endpoint with different "cancel" values,
 * then either reload the followed list or patch one fan row in place.
 */
package com.example.myapplication2.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.CommentReceiveModel
import com.example.myapplication2.network.FansItemModel
import com.example.myapplication2.network.LikeReceiveModel
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessageNotifyViewModel : ViewModel() {

    /**
     * Starts at 0, which matches no branch in init or fetchList, so a fetch before init loads
     * nothing; 4 or any other unlisted type also falls through.
     */
    private var currentType = 0
    /**
     * Plain guard against overlapping page requests; _isLoading mirrors it for observers.
     */
    private var isLoadingFlag = false
    /**
     * Next page to request, starting at 1; it advances only when a page comes back non-empty.
     */
    private var page = 1
    /**
     * Set false after an empty page, and for type 5 also after a failed response, so fetchList
     * stops requesting.
     */
    private var hasMore = true
    private var fetchJob: Job? = null

    private val _likeList = MutableStateFlow<List<LikeReceiveModel>>(emptyList())
    val likeList: StateFlow<List<LikeReceiveModel>> = _likeList.asStateFlow()

    private val _commentList = MutableStateFlow<List<CommentReceiveModel>>(emptyList())
    val commentList: StateFlow<List<CommentReceiveModel>> = _commentList.asStateFlow()

    private val _fansList = MutableStateFlow<List<FansItemModel>>(emptyList())
    val fansList: StateFlow<List<FansItemModel>> = _fansList.asStateFlow()

    private val _attentionList = MutableStateFlow<List<FansItemModel>>(emptyList())
    val attentionList: StateFlow<List<FansItemModel>> = _attentionList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun init(type: Int) {
        Log.d("AttentionDebug", "init called: type=$type, currentType=$currentType, isLoadingFlag=$isLoadingFlag, hasMore=$hasMore")
        
        // 如果已经有数据且类型相同，跳过加载
        val alreadyLoaded = when (type) {
            // Example: calling init(3) twice returns early the second time while fans are listed.
            // If the first fetch returned nothing, the list is still empty, so the second call
            // resets and fetches again.
            1 -> _likeList.value.isNotEmpty()
            2 -> _commentList.value.isNotEmpty()
            3 -> _fansList.value.isNotEmpty()
            5 -> _attentionList.value.isNotEmpty()
            else -> false
        }
        
        // The early return also skips markRead for the repeated call.
        if (currentType == type && alreadyLoaded) {
            Log.d("AttentionDebug", "init skipped: already loaded")
            return
        }
        
        currentType = type
        page = 1
        hasMore = true
        // Cancels a request still running for the previous type and clears the flag, so it
        // neither blocks the first fetch for the new one nor touches its list and paging.
        fetchJob?.cancel()
        isLoadingFlag = false
        // All four lists are cleared, not only the new type's, so switching back to an earlier
        // type starts again from page 1.
        _likeList.value = emptyList()
        _commentList.value = emptyList()
        _fansList.value = emptyList()
        _attentionList.value = emptyList()
        Log.d("AttentionDebug", "init: calling fetchList for type=$type")
        fetchList()
        // Runs alongside the fetch in its own coroutine and is not awaited.
        markRead(type)
    }

    fun fetchList() {
        Log.d("AttentionDebug", "fetchList called: currentType=$currentType, isLoadingFlag=$isLoadingFlag, hasMore=$hasMore, page=$page")
        if (isLoadingFlag || !hasMore) {
            Log.d("AttentionDebug", "fetchList skipped: isLoadingFlag=$isLoadingFlag, hasMore=$hasMore")
            return
        }
        // Both flags are set before the launch, so a rapid second call, such as from scrolling, is
        // rejected before the coroutine starts.
        isLoadingFlag = true
        _isLoading.value = true

        fetchJob = viewModelScope.launch {
            try {
            // page is read when the coroutine runs; each request asks for 10 rows.
            val params = mapOf(
                "page" to page,
                "limit" to 10
            )
                when (currentType) {
                    1 -> {
                        val response = RetrofitClient.api.getLikeLists(params)
                        // Both 0 and 200 count as success. Example: page 1 returning 10 rows
                        // appends them and moves page to 2. A failed code here leaves page and
                        // hasMore alone, so the next fetchList retries the same page.
                        if ((response.code == 0 || response.code == 200) && response.data != null) {
                            _likeList.value = _likeList.value + response.data
                            if (response.data.isNotEmpty()) page++ else hasMore = false
                        }
                    }
                    2 -> {
                        val response = RetrofitClient.api.getCommentReceives(params)
                        if ((response.code == 0 || response.code == 200) && response.data != null) {
                            _commentList.value = _commentList.value + response.data
                            if (response.data.isNotEmpty()) page++ else hasMore = false
                        }
                    }
                    3 -> {
                        val response = RetrofitClient.api.getUserFanss(params)
                        if ((response.code == 0 || response.code == 200) && response.data != null) {
                            _fansList.value = _fansList.value + response.data
                            if (response.data.isNotEmpty()) page++ else hasMore = false
                        }
                    }
                    5 -> {
                        val response = RetrofitClient.api.getMyAttentionList(params)
                        Log.d("AttentionDebug", "code=${response.code}, msg=${response.msg}, data=${response.data}")
                        if ((response.code == 0 || response.code == 200) && response.data != null) {
                            Log.d("AttentionDebug", "records.size=${response.data.size}, first=${response.data.firstOrNull()}")
                            _attentionList.value = _attentionList.value + response.data
                            if (response.data.isNotEmpty()) page++ else hasMore = false
                        } else {
                            // Unlike types 1 to 3, a failed response for type 5 ends paging.
                            Log.d("AttentionDebug", "条件不满足: code=${response.code}, data=${response.data}")
                            hasMore = false
                        }
                    }
                }
            } catch (e: Exception) {
                // Network and parsing errors are logged and swallowed, keeping page and hasMore as
                // they were. A cancellation from fetchJob?.cancel() is also an Exception and lands
                // here.
                Log.e("AttentionDebug", "fetchList exception: ${e.javaClass.simpleName}: ${e.message}", e)
            } finally {
                // A request cancelled by a reset leaves the flags to the reset's own request.
                if (isActive) {
                    isLoadingFlag = false
                    _isLoading.value = false
                }
            }
        }
    }

    /**
     * Only types 1, 2 and 3 send a read call, each with an empty body; failures are only printed.
     */
    private fun markRead(type: Int) {
        viewModelScope.launch {
            try {
                when (type) {
                    1 -> RetrofitClient.api.handleClientCollectLikeReads(emptyMap())
                    2 -> RetrofitClient.api.handleClientCommentReads(emptyMap())
                    3 -> RetrofitClient.api.handleClientAttentionReads(emptyMap())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On success the followed list is rebuilt by refetching from page 1 rather than by removing
     * one row. fetchList loads whatever type currentType holds.
     */
    fun unfollowAttention(attentionUid: String) {
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "cancel" to "1",
                    "attention_uid" to attentionUid
                )
                val response = RetrofitClient.api.attentionActions(params)
                if (response.code == 0 || response.code == 200) {
                    // 重新加载列表
                    page = 1
                    hasMore = true
                    // Cancelling the running fetch and clearing the guard keeps fetchList from
                    // rejecting the reload.
                    fetchJob?.cancel()
                    isLoadingFlag = false
                    _attentionList.value = emptyList()
                    fetchList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same endpoint as unfollowing: "cancel" set to "2" follows and "1" unfollows. On success only
     * the row's isMutual changes, with no refetch.
     */
    fun followFan(userUid: String, index: Int) {
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "cancel" to "2",
                    "attention_uid" to userUid
                )
                val response = RetrofitClient.api.attentionActions(params)
                if (response.code == 0 || response.code == 200) {
                    // Rows are replaced through a copied list so the StateFlow receives a new,
                    // unequal value and emits it.
                    val list = _fansList.value.toMutableList()
                    // The index is rechecked against the current size because the list may have
                    // been cleared or shortened while the request was out.
                    if (index < list.size) {
                        list[index] = list[index].copy(isMutual = "1")
                        _fansList.value = list
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mirror of followFan: sends "cancel" as "1" and sets isMutual to "0" on success.
     */
    fun unfollowFan(userUid: String, index: Int) {
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "cancel" to "1",
                    "attention_uid" to userUid
                )
                val response = RetrofitClient.api.attentionActions(params)
                if (response.code == 0 || response.code == 200) {
                    val list = _fansList.value.toMutableList()
                    if (index < list.size) {
                        list[index] = list[index].copy(isMutual = "0")
                        _fansList.value = list
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
