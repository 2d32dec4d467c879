/*
 * Holds the home screen's state for a short-video list, a short-drama list, a tagged featured feed
 * and comment threads for videos and dramas, each exposed as a read-only StateFlow over a private
 * or internal MutableStateFlow. Each list is paged by a fetch method that sends a page number plus
 * cursor values echoed from earlier responses and appends the new records when the response code
 * is 0 or 200. A per-list loading flag blocks overlapping requests, and the featured and comment
 * loaders also keep their Job so a tag change or refresh can cancel the request in flight. Likes
 * change the list first and are sent afterwards. Creation starts the gold-award count, the first
 * short-video page and the featured tags; loading the tags picks a default tag and loads its first
 * page.
 */
package com.example.myapplication2.ui

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.myapplication2.network.CommentModel
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.TopicTypeModel
import com.example.myapplication2.network.VideoModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    // 模块切换：0-短视频，1-短剧
    private val _moduleType = MutableStateFlow(0)
    val moduleType = _moduleType.asStateFlow()

    // 短视频数据
    internal val _videoList = MutableStateFlow<List<VideoModel>>(emptyList())
    val videoList = _videoList.asStateFlow()
    /**
     * Next short-video page to request; it starts at 1 and goes up by one only after a non-empty
     * page.
     */
    private var pageNum = 1
    /**
     * Cursor taken from the last response's minute field and sent back as minute; it is empty
     * before the first response and kept as it is when a response omits it.
     */
    private var videoSort = ""
    private var isLoading = false

    // 短剧数据
    internal val _dramaList = MutableStateFlow<List<VideoModel>>(emptyList())
    val dramaList = _dramaList.asStateFlow()
    private var dramaPageNum = 1
    private var dramaVideoSort = ""
    private var isDramaLoading = false
    /**
     * Turns false after the first empty drama page, after which fetchShortDramaLists returns at
     * its guard.
     */
    private var dramaHasMore = true

    /**
     * 若短剧列表为空且未在加载则主动请求
     */
    fun onDramaPageReady() {
        // A non-empty list means a page has already loaded, so this does not refetch; the loading
        // check avoids a duplicate request while the first page is still out.
        if (_dramaList.value.isEmpty() && !isDramaLoading) {
            fetchShortDramaLists()
        }
    }

    // ─── 短剧评论 ─────────────────────────────────────────────
    private val _dramaCommentList = MutableStateFlow<List<CommentModel>>(emptyList())
    val dramaCommentList = _dramaCommentList.asStateFlow()
    private val _dramaCommentTotal = MutableStateFlow(0)
    val dramaCommentTotal = _dramaCommentTotal.asStateFlow()
    private var dramaCommentPage = 1
    private var currentDramaCommentVideoId = ""
    private var isDramaCommentLoading = false
    /**
     * Kept so a refreshing loadDramaComments can cancel the page still in flight.
     */
    private var dramaCommentJob: Job? = null

    private val _showNewcomer = MutableStateFlow(false)
    val showNewcomer = _showNewcomer.asStateFlow()

    private val _lookNum = MutableStateFlow(0)
    val lookNum = _lookNum.asStateFlow()

    // ─── 精选 Feed ──────────────────────────────────────────────
    private val _topicTypes = MutableStateFlow<List<TopicTypeModel>>(emptyList())
    val topicTypes = _topicTypes.asStateFlow()
    /**
     * Id of the selected tag: empty until fetchTopicTypes picks a default, and "1" for the tag
     * named 热门 whatever id the server gives it.
     */
    private val _currentTopicId = MutableStateFlow("")
    val currentTopicId = _currentTopicId.asStateFlow()
    internal val _featuredList = MutableStateFlow<List<FeaturedItemModel>>(emptyList())
    val featuredList = _featuredList.asStateFlow()

    private var featuredCurrentPage = 1
    private var isFeaturedLoading = false
    private var featuredJob: Job? = null
    /**
     * From here down the fields form a server-driven cursor: fetchFeaturedLists sends all of them
     * and updates most from each successful response, and changeTopicType clears all of them.
     */
    private var featuredPull = ""
    var featuredOrder = ""
        private set
    var featuredSort = ""
        private set
    private var featuredDistinctFlag = ""
    private var featuredDistinctFlagEnd = ""
    private var featuredMaxDistinct = ""
    /**
     * Collects each preDistinctFlag reported when a run ends (distinctFlagEnd 1) and is sent whole
     * with every request, so it grows until changeTopicType clears it.
     */
    private var featuredUsedDistinctFlag = mutableListOf<String>()

    init {
        fetchShortVideoGoldAwardNums()
        fetchShortVideoLists()
        fetchTopicTypes()
    }

    // ─── 评论 ───────────────────────────────────────────────────
    private val _commentList = MutableStateFlow<List<CommentModel>>(emptyList())
    val commentList = _commentList.asStateFlow()
    private val _commentTotal = MutableStateFlow(0)
    val commentTotal = _commentTotal.asStateFlow()
    private var commentPage = 1
    private var currentCommentVideoId = ""
    private var isCommentLoading = false
    private var commentJob: Job? = null

    // ─── 精选 Feed ──────────────────────────────────────────────

    /**
     * 获取精选的标签列表
     */
    fun fetchTopicTypes() {
        viewModelScope.launch {
            try {
                val res = RetrofitClient.api.queryTopicTypes(emptyMap())
                // Both 0 and 200 count as success; any other code leaves tags and selection
                // unchanged, and an exception is only printed.
                if (res.code == 0 || res.code == 200) {
                    val reviewMode = ReviewModeManager.isReviewModeNow()
                    // In review mode the tag named 热门 is removed before the tags are published, so
                    // it is never offered or chosen as default.
                    val types = (res.data ?: emptyList()).let { list ->
                        if (reviewMode) list.filter { it.name != "热门" }
                        else list
                    }
                    _topicTypes.value = types

                    // A default is chosen only when nothing is selected, so a second call keeps
                    // the current tag and starts no featured load. Example: in review mode with
                    // tags 热门 and 生活 (id 5), 热门 is filtered out and 5 is picked; outside review
                    // mode a list starting with 热门 selects "1".
                    if (types.isNotEmpty() && _currentTopicId.value.isEmpty()) {
                        val defaultId = if (reviewMode) {
                            types.firstOrNull { it.name == "生活" }?.id ?: types[0].id
                        } else if (types[0].name == "热门") {
                            "1"
                        } else {
                            types[0].id
                        }
                        _currentTopicId.value = defaultId
                        fetchFeaturedLists(if (reviewMode) "develop" else "")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 切换 Topic 类型（重置精选列表，重新拉取）
     */
    fun changeTopicType(item: TopicTypeModel) {
        // Maps 热门 to "1" as fetchTopicTypes does, so the equality check and the isRecommend
        // parameter agree.
        val newId = if (item.name == "热门") "1" else item.id
        // Re-selecting the current tag does nothing. Any other tag clears every cursor field, so
        // it starts from page 1 with no used flags, and drops a page still loading for the old tag.
        if (_currentTopicId.value == newId) return
        _currentTopicId.value = newId
        featuredJob?.cancel()
        // Cleared here because a cancelled load skips clearing the flag in its finally block, and
        // the new load below would otherwise be dropped.
        isFeaturedLoading = false
        _featuredList.value = emptyList()
        featuredCurrentPage = 1
        featuredPull = ""
        featuredOrder = ""
        featuredSort = ""
        featuredDistinctFlag = ""
        featuredDistinctFlagEnd = ""
        featuredMaxDistinct = ""
        featuredUsedDistinctFlag.clear()
        fetchFeaturedLists(if (ReviewModeManager.isReviewModeNow()) "develop" else "")
    }

    /**
     * 拉取精选列表
     */
    fun fetchFeaturedLists(workType: String = "") {
        // The call is dropped while a page is loading, even with a different workType.
        if (isFeaturedLoading) return
        isFeaturedLoading = true
        featuredJob = viewModelScope.launch {
            try {
                val params = mapOf(
                    "topicType" to _currentTopicId.value,
                    "isRecommend" to (if (_currentTopicId.value == "1") 1 else ""),
                    "pageNum" to featuredCurrentPage,
                    "pull" to featuredPull,
                    "pageSize" to 10,
                    "order" to featuredOrder,
                    "sort" to featuredSort,
                    "distinctFlag" to featuredDistinctFlag,
                    "maxDistinct" to featuredMaxDistinct,
                    "usedDistinctFlag" to featuredUsedDistinctFlag,
                    "distinctFlagEnd" to featuredDistinctFlagEnd,
                    "isAtt" to 0,
                    "workType" to workType
                )
                val res = RetrofitClient.api.queryFeaturedVideoLists(params)
                if (res.code == 0 || res.code == 200) {
                    // Absent cursor fields become empty strings, so the next request sends them as
                    // empty.
                    featuredOrder = res.order ?: ""
                    featuredSort = res.sort ?: ""
                    featuredDistinctFlag = res.distinctFlag ?: ""
                    // Stored as the text of the number, or empty when the response has none.
                    featuredDistinctFlagEnd = res.distinctFlagEnd?.toString() ?: ""
                    // maxDistinct is taken only from a page-1 response, which also includes the
                    // first page after a run reset below.
                    if (featuredCurrentPage == 1) {
                        featuredMaxDistinct = res.maxDistinct ?: ""
                    }
                    if (res.distinctFlagEnd == 1 && res.preDistinctFlag != null) {
                        featuredUsedDistinctFlag.add(res.preDistinctFlag)
                    }
                    val records = res.list?.records ?: emptyList()
                    val firstItem = records.firstOrNull()
                    if (firstItem != null) {
                        Log.d("FeaturedDebug", "isAttention=${firstItem.isAttention}, isLike=${firstItem.isLike}, userUid=${firstItem.userUid}, nickName=${firstItem.nickName}")
                    }
                    if (records.isNotEmpty()) {
                        // An empty page leaves the list and page number as they are, so the next
                        // call asks for the same page with the updated cursor.
                        _featuredList.value = _featuredList.value + records
                        featuredCurrentPage++
                    }
                    // Ends a run: the next request starts again at page 1 with the longer
                    // used-flag list. Example: page 3 returns 10 records, distinctFlagEnd 1 and
                    // preDistinctFlag "x"; "x" is added, the page goes to 4 and then back to 1,
                    // and the next page-1 response replaces maxDistinct.
                    if (res.distinctFlagEnd == 1) {
                        featuredCurrentPage = 1
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A cancelled job leaves the flag alone, since changeTopicType has already cleared
                // it and its new load may have set it again.
                if (isActive) isFeaturedLoading = false
            }
        }
    }

    // ─── 短视频数据 ────────────────────────────────────────────

    fun changeModuleType(type: Int) {
        // Values other than 0 and 1 only change the type and load nothing.
        _moduleType.value = type
        // 按需加载对应模块数据
        if (type == 0 && _videoList.value.isEmpty()) fetchShortVideoLists()
        if (type == 1 && _dramaList.value.isEmpty()) fetchShortDramaLists()
    }

    fun fetchShortVideoLists() {
        // No Job is kept for this load, so nothing here cancels it; the flag alone blocks overlap.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "pageNum" to pageNum,
                    "pageSize" to 3,
                    "minute" to videoSort
                )
                val res = RetrofitClient.api.queryShortVideoLists(params)
                if (res.code == 0 || res.code == 200) {
                    // Returning here still runs the finally block, so the loading flag is cleared.
                    val data = res.data ?: return@launch
                    val newRecords = data.records ?: emptyList()
                    _videoList.value = _videoList.value + newRecords
                    videoSort = res.minute ?: videoSort
                    // An empty page keeps pageNum, so the next call asks for the same page with
                    // the newest minute cursor.
                    if (newRecords.isNotEmpty()) pageNum++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 拉取短剧列表，返回空页后不再继续请求
     */
    fun fetchShortDramaLists() {
        if (isDramaLoading || !dramaHasMore) return
        isDramaLoading = true
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "pageNum" to dramaPageNum,
                    "pageSize" to 3,
                    "minute" to dramaVideoSort
                )
                val res = RetrofitClient.api.queryShortPlayLists(params)
                if (res.code == 0 || res.code == 200) {
                    val data = res.data ?: return@launch
                    val newRecords = data.records ?: emptyList()
                    _dramaList.value = _dramaList.value + newRecords
                    dramaVideoSort = res.minute ?: dramaVideoSort
                    // Unlike short videos, an empty drama page stops paging instead of retrying
                    // the same page.
                    if (newRecords.isNotEmpty()) dramaPageNum++ else dramaHasMore = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isDramaLoading = false
            }
        }
    }

    /**
     * Launched on viewModelScope so the caller does not wait; the call is cancelled with the
     * ViewModel.
     */
    fun saveShortVideoWatchLog(videoId: String) {
        viewModelScope.launch {
            postShortVideoWatchLog(videoId)
        }
    }

    fun saveShortDramaWatchLog(videoId: String) {
        viewModelScope.launch {
            postShortDramaWatchLog(videoId)
        }
    }

    fun toggleLike(index: Int) {
        // An index outside the list is ignored and nothing is sent.
        val video = _videoList.value.getOrNull(index) ?: return
        val newList = _videoList.value.toMutableList()
        val videoId = video.id
        // Falls back to uid 0 when no user info is stored.
        val userUid = StorageManager.getUserInfo()?.uid ?: 0
        // Example: likeNum 5 with isLike 0 becomes 6 with isLike 1; any non-zero isLike counts as
        // liked and lowers the count by one.
        if (video.isLike == 0) {
            newList[index] = video.copy(likeNum = video.likeNum + 1, isLike = 1)
        } else {
            newList[index] = video.copy(likeNum = video.likeNum - 1, isLike = 0)
        }
        _videoList.value = newList

        viewModelScope.launch {
            // Receives the video as it was before the toggle, so its isLike tells which action to
            // send.
            sendVideoLike(video, videoId, userUid)
        }
    }

    /**
     * Same optimistic toggle as toggleLike, applied to the drama list.
     */
    fun toggleDramaLike(index: Int) {
        val video = _dramaList.value.getOrNull(index) ?: return
        val newList = _dramaList.value.toMutableList()
        val videoId = video.id
        val userUid = StorageManager.getUserInfo()?.uid ?: 0
        if (video.isLike == 0) {
            newList[index] = video.copy(likeNum = video.likeNum + 1, isLike = 1)
        } else {
            newList[index] = video.copy(likeNum = video.likeNum - 1, isLike = 0)
        }
        _dramaList.value = newList

        viewModelScope.launch {
            sendDramaLike(video, videoId, userUid)
        }
    }

    fun loadComments(videoId: String, refresh: Boolean = true) {
        // A refresh drops a page still loading, so it neither blocks the refresh nor joins its list.
        if (refresh) { commentJob?.cancel(); isCommentLoading = false }
        // Without refresh, a load already in progress makes this call do nothing.
        if (isCommentLoading) return
        isCommentLoading = true
        // videoId is read only on refresh; a non-refresh call pages the video stored here,
        // whatever id it is given.
        if (refresh) { currentCommentVideoId = videoId; commentPage = 1; _commentList.value = emptyList() }
        commentJob = viewModelScope.launch {
            try {
                val params = mapOf("pageNum" to commentPage, "pageSize" to 15, "id" to currentCommentVideoId)
                val res = RetrofitClient.api.queryShortVideoCommentLists(params)
                if (res.code == 0 || res.code == 200) {
                    val data = res.data ?: return@launch
                    val newRecords = data.records ?: emptyList()
                    _commentList.value = _commentList.value + newRecords
                    // Each page replaces the total, and a missing total becomes 0.
                    _commentTotal.value = data.total ?: 0
                    if (newRecords.isNotEmpty()) commentPage++
                }
            } catch (e: Exception) { e.printStackTrace() } finally { if (isActive) isCommentLoading = false }
        }
    }

    fun sendComment(videoId: String, videoIndex: Int, content: String,
                    onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Content shorter than two characters is rejected through onError at once, with no request
        // sent.
        if (content.length < 2) { onError("评论不能少于两个字"); return }
        viewModelScope.launch {
            submitComment(videoId, content, videoIndex, onSuccess, onError)
        }
    }

    fun loadDramaComments(videoId: String, refresh: Boolean = true) {
        if (refresh) { dramaCommentJob?.cancel(); isDramaCommentLoading = false }
        if (isDramaCommentLoading) return
        isDramaCommentLoading = true
        // This follows the same refresh and paging rules as loadComments, with its own page, id,
        // loading flag and job.
        if (refresh) { currentDramaCommentVideoId = videoId; dramaCommentPage = 1; _dramaCommentList.value = emptyList() }
        dramaCommentJob = viewModelScope.launch {
            try {
                val params = mapOf("pageNum" to dramaCommentPage, "pageSize" to 15, "id" to currentDramaCommentVideoId)
                val res = RetrofitClient.api.queryShortDramaCommentLists(params)
                if (res.code == 0 || res.code == 200) {
                    val data = res.data ?: return@launch
                    val newRecords = data.records ?: emptyList()
                    _dramaCommentList.value = _dramaCommentList.value + newRecords
                    _dramaCommentTotal.value = data.total ?: 0
                    if (newRecords.isNotEmpty()) dramaCommentPage++
                }
            } catch (e: Exception) { e.printStackTrace() } finally { if (isActive) isDramaCommentLoading = false }
        }
    }

    /**
     * Same length check as sendComment, then hands off to submitDramaComment.
     */
    fun sendDramaComment(videoId: String, videoIndex: Int, content: String,
                    onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (content.length < 2) { onError("评论不能少于两个字"); return }
        viewModelScope.launch {
            submitDramaComment(videoId, content, videoIndex, onSuccess, onError)
        }
    }

    // ─── 精选点赞 ───────────────────────────────────────────────
    /**
     * 精选点赞：先乐观更新列表，再请求接口
     */
    fun toggleFeaturedLike(item: FeaturedItemModel) {
        val workId = item.id
        val currentIsLike = item.isLike
        val isCurrentlyLiked = currentIsLike == 1
        // "1" is sent to remove a like and "2" to add one, chosen from the state before the
        // toggle.
        val likeType = if (isCurrentlyLiked) "1" else "2"
        val newIsLike = if (isCurrentlyLiked) 0 else 1
        // The count never drops below zero: a liked item showing 0 stays at 0 after unliking.
        val newLikeNum = if (isCurrentlyLiked) maxOf(0, item.likeNum - 1) else item.likeNum + 1

        // 乐观更新：更新列表中对应项
        val newList = _featuredList.value.map {
            if (it.id == workId) it.copy(isLike = newIsLike, likeNum = newLikeNum) else it
        }
        _featuredList.value = newList

        viewModelScope.launch {
            sendFeaturedLike(likeType, workId, item, isCurrentlyLiked)
        }
    }

    /**
     * Started from init, before the first short-video page and the featured tags are requested.
     */
    private fun fetchShortVideoGoldAwardNums() {
        viewModelScope.launch {
            loadShortVideoGoldAwardNums()
        }
    }
}
