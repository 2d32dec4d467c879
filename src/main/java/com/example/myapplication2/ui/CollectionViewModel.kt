/*
 * Backs a collection screen: it loads a collection's videos once, tracks which one is playing,
 * pages through one video's comments, and sends comments, likes and watch logs. The screen
 * observes read-only StateFlows. Every request runs in viewModelScope, and a response counts as
 * success only when its code is 0 or 200. The video list is the main shared state. init fills it.
 * sendComment and toggleLike replace it with a copy that has one item changed, so collectors
 * receive a new list each time. Comment paging keeps its cursor in plain fields that both callers
 * and the coroutines it launches read and write.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.VideoModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** What the collection screen needs of a collection's model: short videos or short dramas. */
interface CollectionModel {
    val videoList: StateFlow<List<VideoModel>>
    val currentIndex: StateFlow<Int>
    val cname: StateFlow<String>
    val isLoading: StateFlow<Boolean>
    val errorMsg: StateFlow<String?>
    val commentList: StateFlow<List<CommentModel>>
    val commentTotal: StateFlow<Int>
    /**
     * The index methods depend on init having filled the list, since switchToIndex rejects every
     * index while the list is empty.
     */
    fun init(cid: String, videoId: String)
    fun switchToIndex(index: Int)
    fun onPageChanged(index: Int)
    fun loadComments(videoId: String, refresh: Boolean = true)
    fun sendComment(videoId: String, content: String, onSuccess: () -> Unit, onError: (String) -> Unit)
    fun saveWatchLog(videoId: String)
    fun toggleLike(index: Int)
}

/**
 * Each public flow is an asStateFlow view of a private MutableStateFlow that only this class
 * writes.
 */
class CollectionViewModel : ViewModel(), CollectionModel {

    // ─── 视频列表 ───
    private val _videoList = MutableStateFlow<List<VideoModel>>(emptyList())
    override val videoList: StateFlow<List<VideoModel>> = _videoList.asStateFlow()

    // ─── 当前播放索引 ───
    private val _currentIndex = MutableStateFlow(0)
    override val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    // ─── 合辑名称 ───
    private val _cname = MutableStateFlow("")
    override val cname: StateFlow<String> = _cname.asStateFlow()

    // ─── 加载状态 ───
    private val _isLoading = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // ─── 网络错误消息 ───
    private val _errorMsg = MutableStateFlow<String?>(null)
    override val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    // ─── 评论列表 ───
    private val _commentList = MutableStateFlow<List<CommentModel>>(emptyList())
    override val commentList: StateFlow<List<CommentModel>> = _commentList.asStateFlow()

    private val _commentTotal = MutableStateFlow(0)
    override val commentTotal: StateFlow<Int> = _commentTotal.asStateFlow()

    /**
     * Next comment page to request; a refresh resets it to 1, and it advances only after a
     * non-empty page.
     */
    private var commentPage = 1
    /**
     * Set only by a refresh, so later pages are fetched for this id whatever videoId those calls
     * pass.
     */
    private var currentCommentVideoId = ""
    /**
     * True while a comment request is in flight.
     */
    private var isCommentLoading = false
    /**
     * Kept so that a refresh can cancel the request still running.
     */
    private var commentJob: Job? = null

    /**
     * 初始化：加载视频列表，定位到指定 videoId
     */
    override fun init(cid: String, videoId: String) {
        // The loading flag rises and the old error clears before the request; finally lowers the
        // flag whether the call succeeded, was refused or threw.
        viewModelScope.launch {
            _isLoading.value = true
            _errorMsg.value  = null
            try {
                val param = mapOf(
                    "pageNum"  to 1,
                    "pageSize" to -1,
                    "cid"      to cid
                )
                val resp = RetrofitClient.api.queryShortVideoByCidAlls(param)
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    val list = resp.data.records ?: emptyList()
                    _videoList.value = list
                    // 取第一条的 cname 作为标题（所有在同一合辑）
                    if (list.isNotEmpty()) _cname.value = list[0].cname ?: ""
                    // 定位到 videoId
                    val idx = list.indexOfFirst { it.id == videoId }
                    // A videoId missing from the list falls back to the first item, e.g. ids [a,
                    // b, c] with "b" gives 1, with "x" gives 0.
                    _currentIndex.value = if (idx >= 0) idx else 0
                } else {
                    // On a refusal the previous list, title and index stay as they were; only the
                    // message changes.
                    _errorMsg.value = resp.msg ?: "加载失败，请稍后重试"
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                _errorMsg.value = "网络异常，请检查网络后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 切换播放到指定 index */
    override fun switchToIndex(index: Int) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= _videoList.value.size) return
        _currentIndex.value = index
    }

    /** 滑动换页通知 */
    override fun onPageChanged(index: Int) {
        // Stores the reported index as given, without the range check switchToIndex applies.
        _currentIndex.value = index
    }

    // ────────────────────────────────
    // 评论
    // ────────────────────────────────

    override fun loadComments(videoId: String, refresh: Boolean) {
        // Only one comment request runs at a time; calls made while one is in flight are dropped,
        // not queued. A refresh drops the request in flight instead, so another video's page
        // cannot block it or join its list.
        if (refresh) { commentJob?.cancel(); isCommentLoading = false }
        if (isCommentLoading) return
        isCommentLoading = true
        // Clearing the list before the request lets the screen empty at once instead of showing
        // the old video's comments.
        if (refresh) {
            currentCommentVideoId = videoId
            commentPage = 1
            _commentList.value = emptyList()
        }
        commentJob = viewModelScope.launch {
            try {
                val param = mapOf(
                    "pageNum"  to commentPage,
                    "pageSize" to 15,
                    "id"       to currentCommentVideoId
                )
                val resp = RetrofitClient.api.queryShortVideoCommentLists(param)
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    val list = resp.data.records ?: emptyList()
                    // Pages append to what is shown, e.g. page 1 returns 15 comments, the list
                    // holds 15 and commentPage becomes 2, so the next non-refresh call appends
                    // page 2.
                    _commentList.value = _commentList.value + list
                    _commentTotal.value = resp.data.total ?: 0
                    // After an empty page, commentPage stays the same, so a later call asks for
                    // that page again rather than moving past the end.
                    if (list.isNotEmpty()) commentPage++
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // A cancelled job leaves the flag alone, because the refresh that cancelled it has
                // already reset the flag and may have set it again for its own request.
                if (isActive) isCommentLoading = false
            }
        }
    }

    override fun sendComment(
        videoId: String,
        content: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Content shorter than two characters is rejected through onError before any request is
        // made.
        if (content.length < 2) { onError("评论不能少于两个字"); return }
        viewModelScope.launch {
            try {
                val param = mapOf(
                    "id"             to videoId,
                    "commentContent" to content
                )
                val resp = RetrofitClient.api.handleShortVideoCommentDos(param)
                if (resp.code == 0 || resp.code == 200) {
                    // 评论数 +1
                    val idx = _videoList.value.indexOfFirst { it.id == videoId }
                    if (idx >= 0) {
                        val list = _videoList.value.toMutableList()
                        list[idx] = list[idx].copy(commentNum = list[idx].commentNum + 1)
                        _videoList.value = list
                    }
                    // The refresh that follows replaces a comment load that is still running.
                    onSuccess()
                    // 刷新评论
                    loadComments(videoId, refresh = true)
                } else {
                    onError(resp.msg ?: "发表失败，请稍后重试")
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                onError("网络异常，请检查网络后重试")
            }
        }
    }

    /** 上报观看日志 */
    override fun saveWatchLog(videoId: String) {
        viewModelScope.launch {
            try {
                val param = mapOf("id" to videoId)
                // The response is ignored; a failure is only printed, and the screen is not told.
                RetrofitClient.api.handleShortVideoWatchLogSaves(param)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /** 点赞/取消点赞 */
    override fun toggleLike(index: Int) {
        val item = _videoList.value.getOrNull(index) ?: return
        // 乐观更新
        val list = _videoList.value.toMutableList()
        // Any non-zero isLike counts as liked, e.g. isLike 0 and likeNum 5 becomes 1 and 6, while
        // isLike 1 and likeNum 6 becomes 0 and 5.
        if (item.isLike == 0) {
            list[index] = item.copy(isLike = 1, likeNum = item.likeNum + 1)
        } else {
            list[index] = item.copy(isLike = 0, likeNum = item.likeNum - 1)
        }
        _videoList.value = list

        // When no user info is stored, 0 is sent as fromUid.
        val uid = StorageManager.getUserInfo()?.uid ?: 0
        viewModelScope.launch {
            try {
                // Branches on the item captured before the optimistic update, so the call matches
                // the state the user toggled from.
                val resp = if (item.isLike == 0) {
                    val param = mapOf("id" to item.id, "fromUid" to uid)
                    RetrofitClient.api.handleShortVideoDoLikes(param)
                } else {
                    val param = mapOf("id" to item.id, "fromUid" to uid)
                    RetrofitClient.api.handleShortVideoCancelLikes(param)
                }
                // A refused request is rolled back below, like a failed one.
                if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")
            } catch (ex: Exception) {
                ex.printStackTrace()
                // 失败回滚
                val rollback = _videoList.value.toMutableList()
                // Writes back the captured item, e.g. isLike 0 and likeNum 5 again, at the same
                // index.
                rollback[index] = item
                _videoList.value = rollback
            }
        }
    }
}
