/*
 * Backs a screen that plays one drama collection and keeps every piece of UI state in private
 * MutableStateFlows, exposed only as read-only StateFlows. init loads all episodes of a collection
 * and picks the starting episode. Paging and swipes then move the current index, while comments
 * are fetched page by page and appended. Sending a comment, liking an episode and logging a view
 * each run one request in viewModelScope, and every call treats a response code of 0 or 200 as
 * success. switchToIndex, the comment counter and toggleLike all work against the list filled by
 * init, so before init succeeds they have nothing to act on.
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

class DramaCollectionViewModel : ViewModel(), CollectionModel {

    // 剧集列表（对外暴露，UI 层直接用 index 跳转）
    private val _videoList = MutableStateFlow<List<VideoModel>>(emptyList())
    override val videoList: StateFlow<List<VideoModel>> = _videoList.asStateFlow()

    // 当前播放集 index（对应 _videoList 里的下标）
    private val _currentIndex = MutableStateFlow(0)
    override val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    // 合集名称
    private val _cname = MutableStateFlow("")
    override val cname: StateFlow<String> = _cname.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    override val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    override val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    // 评论相关
    private val _commentList = MutableStateFlow<List<CommentModel>>(emptyList())
    override val commentList: StateFlow<List<CommentModel>> = _commentList.asStateFlow()

    private val _commentTotal = MutableStateFlow(0)
    override val commentTotal: StateFlow<Int> = _commentTotal.asStateFlow()

    /**
     * Holds the next comment page to request. It moves forward only when a page returns records,
     * so after an empty page the next call asks for the same page again.
     */
    private var commentPage = 1
    private var isCommentLoading = false
    private var commentJob: Job? = null
    /**
     * Set only on refresh, so a non-refresh loadComments ignores its videoId argument and keeps
     * paging the video that was last refreshed.
     */
    private var currentCommentVideoId = ""

    // ── 初始化：加载所有集，定位到初始 videoId ─────────
    override fun init(cid: String, videoId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMsg.value = null
            try {
                val resp = RetrofitClient.api.queryShortDramaByCidAlls(
                    params = mapOf("pageNum" to 1, "pageSize" to -1, "cid" to cid)
                )
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    val allVideos = resp.data.records ?: emptyList()
                    _videoList.value = allVideos
                    if (allVideos.isNotEmpty()) {
                        _cname.value = allVideos[0].cname ?: ""
                    }
                    // If videoId is not in the list, the screen starts at episode 0. With an empty
                    // list the index is also 0 even though no episode exists.
                    val idx = allVideos.indexOfFirst { it.id == videoId }
                    _currentIndex.value = if (idx < 0) 0 else idx
                } else {
                    // On failure the previous list, name and index are left as they were.
                    _errorMsg.value = resp.msg ?: "加载失败，请稍后重试"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMsg.value = "网络异常，请检查网络后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    // ── 切到指定集 ────────────────────────────────────
    override fun switchToIndex(index: Int) {
        // Any out-of-range index is ignored, so every call made before init fills the list returns
        // here.
        if (index < 0 || index >= _videoList.value.size) return
        _currentIndex.value = index
    }

    // ── 翻页后更新当前集 index ─────────────────────────
    override fun onPageChanged(index: Int) {
        // Unlike switchToIndex, this does no bounds check and trusts the index the pager reports.
        _currentIndex.value = index
    }

    // ── 评论 ─────────────────────────────────────────
    override fun loadComments(videoId: String, refresh: Boolean) {
        // Only one comment request runs at a time; a call made while one is in flight is dropped,
        // but a refresh drops the request in flight instead, so it is never blocked by it.
        if (refresh) { commentJob?.cancel(); isCommentLoading = false }
        if (isCommentLoading) return
        isCommentLoading = true
        // A refresh clears the shown comments before the request starts, so the UI is empty until
        // the first page arrives.
        if (refresh) { currentCommentVideoId = videoId; commentPage = 1; _commentList.value = emptyList() }
        // The job is stored so a later refresh can cancel it. Its finally block clears
        // isCommentLoading only while the job is still active, so a cancelled job cannot reset the
        // flag that its replacement has already set.
        commentJob = viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.queryShortDramaCommentLists(
                    params = mapOf("pageNum" to commentPage, "pageSize" to 15, "id" to currentCommentVideoId)
                )
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    val newList = resp.data.records ?: emptyList()
                    // Each page is appended to what is already shown and nothing is deduplicated.
                    // The total is overwritten on every page, and a missing total becomes 0.
                    _commentList.value = _commentList.value + newList
                    _commentTotal.value = resp.data.total ?: 0
                    // For example, page 1 returning 15 records makes the next call request page 2.
                    if (newList.isNotEmpty()) commentPage++
                }
            } catch (e: Exception) { e.printStackTrace() }
            finally { if (isActive) isCommentLoading = false }
        }
    }

    override fun sendComment(videoId: String, content: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Content shorter than two characters is rejected locally and no request is sent.
        if (content.length < 2) { onError("评论不能少于两个字"); return }
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.handleShortDramaCommentDos(
                    params = mapOf("id" to videoId, "commentContent" to content)
                )
                if (resp.code == 0 || resp.code == 200) {
                    // Adds one to the matching episode's commentNum in the list, so the count
                    // updates without reloading the collection.
                    val idx = _videoList.value.indexOfFirst { it.id == videoId }
                    if (idx >= 0) {
                        val list = _videoList.value.toMutableList()
                        list[idx] = list[idx].copy(commentNum = list[idx].commentNum + 1)
                        _videoList.value = list
                    }
                    // This reload replaces a comment load that is still running.
                    onSuccess(); loadComments(videoId, refresh = true)
                } else { onError(resp.msg ?: "发表失败，请稍后重试") }
            } catch (e: Exception) { e.printStackTrace(); onError("网络异常，请检查网络后重试") }
        }
    }

    // ── 观看记录 / 点赞 ──────────────────────────────
    override fun saveWatchLog(videoId: String) {
        viewModelScope.launch {
            // The response is ignored; only exceptions are caught and logged.
            try { RetrofitClient.api.handleShortDramaWatchLogSaves(params = mapOf("id" to videoId)) }
            catch (e: Exception) { e.printStackTrace() }
        }
    }

    override fun toggleLike(index: Int) {
        // The change is applied before the request is sent. An isLike of 0 becomes liked with
        // likeNum + 1, and any other value becomes unliked with likeNum - 1.
        val v = _videoList.value.getOrNull(index) ?: return
        val list = _videoList.value.toMutableList()
        if (v.isLike == 0) {
            list[index] = v.copy(likeNum = v.likeNum + 1, isLike = 1)
        } else {
            list[index] = v.copy(likeNum = v.likeNum - 1, isLike = 0)
        }
        _videoList.value = list
        // When no user info is stored, 0 is sent as fromUid.
        val uid = StorageManager.getUserInfo()?.uid ?: 0
        viewModelScope.launch {
            try {
                // Branches on the captured v, the state before the toggle, so the request always
                // matches the change made locally.
                val resp = if (v.isLike == 0) RetrofitClient.api.handleShortDramaDoLikes(params = mapOf("id" to v.id, "fromUid" to uid))
                else RetrofitClient.api.handleShortDramaCancelLikes(params = mapOf("id" to v.id, "fromUid" to uid))
                // A non-success code is thrown as an exception so that it reaches the same catch
                // block as a network failure. That block puts the pre-toggle snapshot v back at
                // the same index.
                if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")
            } catch (e: Exception) {
                e.printStackTrace()
                // 请求失败时回滚本地点赞状态
                val rollback = _videoList.value.toMutableList(); rollback[index] = v; _videoList.value = rollback
            }
        }
    }
}
