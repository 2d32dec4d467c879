/*
 * Backs a paged video detail screen by holding its state in StateFlows and changing that state
 * through network calls made in viewModelScope. init must run first. It seeds the video list with
 * the opened item, loads the first page of comments, fills in that item's details when its
 * videoUrl is empty, and appends recommended items page by page. onPageChanged changes the
 * page-level like, follow and comment state to match the item now shown, and reloads comments only
 * when the id changes. A separate loop, started once per instance, runs a 30-second progress bar,
 * reports a task, shows a coin effect, and repeats while the remaining count stays above zero.
 */
package com.example.myapplication2.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.FeaturedCommentModel
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every flow and flag below belongs to this instance, so two detail screens with separate
 * ViewModels keep separate paging and timer state.
 */
class FeaturedVideoDetailViewModel : ViewModel() {

    // ── 评论列表 ─────────────────────────────────────────
    private val _commentList = MutableStateFlow<List<FeaturedCommentModel>>(emptyList())
    /**
     * Holds the comments of the video whose id is in currentWorksId; each loaded page is appended
     * at the tail.
     */
    val commentList: StateFlow<List<FeaturedCommentModel>> = _commentList.asStateFlow()

    private val _commentTotal = MutableStateFlow(0)
    /**
     * Set from the shown item's commentNum by syncPageState, then raised by one on each comment
     * sent successfully.
     */
    val commentTotal: StateFlow<Int> = _commentTotal.asStateFlow()

    private val _isCommentLoading = MutableStateFlow(false)
    val isCommentLoading: StateFlow<Boolean> = _isCommentLoading.asStateFlow()

    // ── 当前视频状态 ──────────────────────────────────────
    private val _isLike = MutableStateFlow(0)
    /**
     * Holds 1 for liked and 0 otherwise; toggleLike treats only the value 1 as liked.
     */
    val isLike: StateFlow<Int> = _isLike.asStateFlow()

    private val _likeNum = MutableStateFlow(0)
    val likeNum: StateFlow<Int> = _likeNum.asStateFlow()

    private val _isAttention = MutableStateFlow(0)
    val isAttention: StateFlow<Int> = _isAttention.asStateFlow()

    // ── 视频列表 ─────────────────────────────────────────
    private val _videoList = MutableStateFlow<List<FeaturedItemModel>>(emptyList())
    /**
     * Index 0 is the item passed to init (replaced once its details arrive), and recommended items
     * follow it, so onPageChanged(index) reads the same positions the pager shows.
     */
    val videoList: StateFlow<List<FeaturedItemModel>> = _videoList.asStateFlow()

    // ── 推荐分页 ─────────────────────────────────────────
    private var recommendPage = 1
    /**
     * Set to false when a recommend page comes back empty, after which fetchRecommend returns at
     * once until the next init.
     */
    private var hasMoreRecommend = true
    private var isRecommendLoadingFlag = false
    private var recommendJob: Job? = null

    // 初始化参数
    private var initWorksId = ""
    /**
     * These values stay fixed from init onward and are sent with every recommend and detail
     * request.
     */
    private var initWorkType = ""
    private var initTopicType = ""
    private var initOrder = ""
    private var initSort = ""
    private var initUserUid = ""

    // ── 评论分页 ─────────────────────────────────────────
    private var commentPage = 1
    private var hasMoreComment = true
    private var isCommentLoadingFlag = false
    private var commentJob: Job? = null
    /**
     * An empty value never matches a real id, so the next syncComments call always reloads.
     */
    private var currentWorksId = ""
    /**
     * Sent as to_uid when a comment is posted; it follows whichever item the page state was last
     * synced to.
     */
    private var currentToUid = ""

    // 每个 ViewModel 实例独立的计时器状态
    private var isTimerRunning = false
    /**
     * isTimerRunning blocks a second startTimer loop; isTimerPaused freezes progress without
     * stopping that loop.
     */
    private var isTimerPaused = false
    /**
     * Keeps the gold query and timer to one start per instance, even when init runs again.
     */
    private var goldInitialized = false

    // Widget 状态
    private val _goldRemain = MutableStateFlow(-1)
    /**
     * Stays at -1 until the first remaining-count query answers; after that it is 0 or more.
     */
    val goldRemain: StateFlow<Int> = _goldRemain.asStateFlow()

    private val _timerProgress = MutableStateFlow(0f)
    val timerProgress: StateFlow<Float> = _timerProgress.asStateFlow()

    private val _showCoinEffect = MutableStateFlow(false)
    val showCoinEffect: StateFlow<Boolean> = _showCoinEffect.asStateFlow()

    private val _coinNum = MutableStateFlow(88)
    /**
     * Starts at 88 and falls back to 88 when a report returns no positive num.
     */
    val coinNum: StateFlow<Int> = _coinNum.asStateFlow()

    /**
     * 初始化：传入当前点击的视频项
     */
    fun init(
        item: FeaturedItemModel,
        topicType: String = "",
        order: String = "",
        sort: String = "",
        userUid: String = ""
    ) {
        // item.id is worksId, or the plain id when worksId is blank. workType defaults to "2".
        initWorksId = item.id
        initWorkType = item.workType ?: "2"
        initTopicType = topicType
        initOrder = order
        initSort = sort
        initUserUid = userUid

        // 先将当前项放入列表
        _videoList.value = listOf(item)

        // 重置推荐（上一个视频仍在加载的推荐页作废）
        recommendPage = 1
        hasMoreRecommend = true
        // Cancelling first lets the isActive check in fetchRecommend's finally leave the flag
        // alone, so resetting it here cannot be undone by the old request.
        recommendJob?.cancel()
        isRecommendLoadingFlag = false

        // 强制重置评论上下文，避免切回老视频时被拦截
        currentWorksId = ""

        // 重置评论
        commentPage = 1
        hasMoreComment = true
        isCommentLoadingFlag = false
        // syncComments clears the list again, but clearing it here keeps the old video's comments
        // from showing in the meantime.
        _commentList.value = emptyList()

        // 同步当前视频状态
        syncPageState(item)

        // 立即同步评论上下文并加载第一页
        currentToUid = item.userUid
        // Because currentWorksId was just emptied, this call always resets comment paging and
        // requests page 1 for the opened item.
        syncComments(initWorksId)

        // 如果传进来的数据里 videoUrl 为空，单独向后台请求该视频的详情
        if (item.videoUrl.isNullOrEmpty()) {
            // The item is shown at once and replaced at index 0 when the detail reply arrives.
            fetchFirstItemDetail(initWorksId)
        }

        // 加载第一波推荐
        fetchRecommend()

        // A second init on the same instance skips this block, so a loop that is still running is
        // not started twice.
        if (!goldInitialized) {
            goldInitialized = true
            // 强制重置 GoldWidget 状态，防止残留 isTimerRunning=true 导致 startTimer 被跳过
            isTimerRunning = false
            fetchGoldRemainAndStart()
        }
    }

    // ── 滑动时切换视频 ───────────────────────────────────
    fun onPageChanged(index: Int) {
        // An index outside the list, for example during a pager update, leaves all state
        // unchanged.
        val item = _videoList.value.getOrNull(index) ?: return
        syncPageState(item)
        currentToUid = item.userUid
        // 严格使用当前滑到的视频 ID
        syncComments(item.id)
    }

    /**
     * Copies only the page-level counters and flags; comments and currentToUid are handled by the
     * callers.
     */
    private fun syncPageState(item: FeaturedItemModel) {
        _isLike.value = item.isLike
        _likeNum.value = item.likeNum
        _isAttention.value = item.isAttention
        _commentTotal.value = item.commentNum
    }

    /**
     * 严格的上下文拦截逻辑
     */
    private fun syncComments(worksId: String) {
        // 如果请求的视频 ID 和当前正在处理的 ID 相同，直接忽略
        if (currentWorksId == worksId) return

        // 如果是切到了一个新的视频，立刻重置状态并开始拉取
        currentWorksId = worksId
        // Example: moving from video A on comment page 3 to video B resets paging to page 1,
        // cancels A's request and clears the list before B's first page is requested.
        commentPage = 1
        hasMoreComment = true
        // 上一个视频仍在加载的评论页作废，不再挡住也不再混入新视频的评论
        commentJob?.cancel()
        isCommentLoadingFlag = false
        _commentList.value = emptyList()

        loadComments()
    }

    /**
     * 单独请求首个视频的详情（补充真实播放地址、文本内容等）
     */
    private fun fetchFirstItemDetail(worksId: String) {
        // Failures are only printed, so the item keeps its original fields when the request fails.
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.getNoteParticulars(
                    mapOf("worksId" to worksId, "workType" to initWorkType)
                )
                // Codes 0 and 200 both count as success; any other code, or a null body, leaves
                // the list untouched.
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    val d = resp.data
                    // A blank worksId or workType in the reply falls back to the requested values,
                    // so the item keeps the id that comment context and list lookups compare
                    // against.
                    val newItem = FeaturedItemModel(
                        worksId = d.worksId?.takeIf { it.isNotBlank() } ?: worksId,
                        coverUrl = d.coverUrl,
                        text = d.text,
                        header = d.header,
                        nickName = d.nickName,
                        likeNum = d.likeNum,
                        isLike = d.isLike,
                        commentNum = d.commentNum,
                        isAttention = d.isAttention,
                        workType = d.workType?.takeIf { it.isNotBlank() } ?: initWorkType,
                        userUid = d.userUid ?: "",
                        videoUrl = d.videoUrl,
                        picUrl = d.picUrl
                    )

                    val currentList = _videoList.value.toMutableList()
                    if (currentList.isNotEmpty()) {
                        // Assumes index 0 is still the item from init, because init always puts it
                        // there and recommend pages only append.
                        currentList[0] = newItem
                        _videoList.value = currentList
                        // 同步状态（仅当仍停留在这一条视频上）
                        if (currentWorksId == worksId) {
                            // When the user has already moved to another item, its page state is
                            // left alone and only the list entry is refreshed.
                            syncPageState(newItem)
                            currentToUid = newItem.userUid
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 拉取推荐视频列表（追加进列表尾部）
     */
    fun fetchRecommend() {
        // Stops overlapping requests and calls made after an empty page; the flag is released in
        // finally.
        if (isRecommendLoadingFlag || !hasMoreRecommend) return
        isRecommendLoadingFlag = true

        recommendJob = viewModelScope.launch {
            try {
                val isRecommendParam: String
                val topicTypeParam: String
                // Topic type "1" is sent as isRecommend "1" with an empty topicType; any other
                // value is sent as topicType with isRecommend empty.
                if (initTopicType == "1") {
                    isRecommendParam = "1"
                    topicTypeParam = ""
                } else {
                    isRecommendParam = ""
                    topicTypeParam = initTopicType
                }

                // Asks for 3 items per page; skipWorksId always carries the opened item's id, and
                // pageNum follows recommendPage.
                val params = mutableMapOf<String, Any>(
                    "isRecommend" to isRecommendParam,
                    "topicType" to topicTypeParam,
                    "workType" to initWorkType,
                    "skipWorksId" to initWorksId,
                    "pageNum" to recommendPage,
                    "pull" to "",
                    "pageSize" to 3,
                    "isAtt" to 1,
                    "order" to initOrder,
                    "sort" to initSort,
                    "uid" to initUserUid
                )

                val resp = RetrofitClient.api.getRecommendedList(params)
                if ((resp.code == 0 || resp.code == 200) && resp.data != null) {
                    // A null records field is handled as an empty page and ends paging.
                    val records = resp.data.records ?: emptyList()
                    // coverUrl and picUrl fall back on each other, so an item that has only one of
                    // them fills both fields.
                    val newItems = records.map { item ->
                        FeaturedItemModel(
                            worksId = item.worksId,
                            coverUrl = item.coverUrl ?: item.picUrl,
                            text = item.content,
                            header = item.avatar,
                            nickName = item.nickName,
                            likeNum = item.likeNum,
                            isLike = item.isLike,
                            commentNum = item.commentNum,
                            isAttention = item.isAttention,
                            workType = item.workType ?: initWorkType,
                            userUid = item.userUid,
                            videoUrl = item.videoUrl,
                            picUrl = item.picUrl ?: item.coverUrl
                        )
                    }

                    // Paging stops only on an empty page; a failed code or exception leaves
                    // recommendPage unchanged, so the same page is asked for again next time.
                    if (records.isEmpty()) {
                        hasMoreRecommend = false
                    } else {
                        val currentList = _videoList.value.toMutableList()
                        currentList.addAll(newItems)
                        _videoList.value = currentList
                        // Example: the list holds the opened item, page 1 returns 3 records, the
                        // list grows to 4 items and the next request asks for page 2.
                        recommendPage++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The flag is released in finally, so a failed request does not block later calls.
                // A request cancelled by init leaves it to the new video's request.
                if (isActive) isRecommendLoadingFlag = false
            }
        }
    }

    /**
     * 加载下一页评论，追加到列表尾部
     */
    fun loadComments() {
        // Returns without a request while a page is loading or after an empty page;
        // refreshComments and syncComments clear both flags first.
        if (isCommentLoadingFlag || !hasMoreComment) return
        isCommentLoadingFlag = true
        _isCommentLoading.value = true

        commentJob = viewModelScope.launch {
            try {
                // 使用当前 works_id 执行请求
                val resp = RetrofitClient.api.getFeaturedCommentLists(mapOf(
                    "works_id" to currentWorksId,
                    "page" to commentPage,
                    "limit" to 10
                ))
                // A failed code leaves the list and page unchanged, so the next call asks for the
                // same page again.
                if (resp.code == 0 || resp.code == 200) {
                    val newItems = resp.data ?: emptyList()
                    // Appends a new list instead of changing the old one, so collectors of the
                    // StateFlow see a changed value.
                    _commentList.value = _commentList.value + newItems
                    if (newItems.isEmpty()) {
                        hasMoreComment = false
                    } else {
                        // Example: page 1 returns 10 comments, the list holds 10, and the next
                        // call asks for page 2; an empty page stops paging.
                        commentPage++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (isActive) {
                    isCommentLoadingFlag = false
                    _isCommentLoading.value = false
                }
            }
        }
    }

    /**
     * 刷新评论列表（第一页重拉）
     */
    fun refreshComments() {
        // Does the same reset as syncComments but keeps the current video id, so page 1 of the
        // same video is loaded again.
        commentPage = 1
        hasMoreComment = true
        commentJob?.cancel()
        isCommentLoadingFlag = false
        _commentList.value = emptyList()
        loadComments()
    }

    /**
     * 发送评论
     */
    fun sendComment(content: String, onSuccess: () -> Unit, onError: () -> Unit) {
        // Text that has fewer than 2 characters after trimming fails at once, without a request.
        if (content.trim().length < 2) {
            onError()
            return
        }
        // With no stored user, user_uid is sent as an empty string.
        val uid = StorageManager.getUserInfo()?.uid?.toString() ?: ""

        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.sendComments(mapOf(
                    "to_uid" to currentToUid,
                    "user_uid" to uid,
                    "works_id" to currentWorksId,
                    "comment" to content,
                    "reply_id" to ""
                ))
                if (resp.code == 0 || resp.code == 200) {
                    // The total and the item's count are raised locally by one, not re-read from the server.
                    _commentTotal.value = _commentTotal.value + 1
                    // Only list entries whose id matches the current video get the extra count, so
                    // the item's stored count agrees with commentTotal when the user pages back to
                    // it.
                    _videoList.value = _videoList.value.map { if (it.id == currentWorksId) it.copy(commentNum = it.commentNum + 1) else it }
                    // Reloads from page 1 so the new comment shows in the server's order instead
                    // of being appended locally.
                    refreshComments()
                    // A failed task report is only printed; it does not turn the send into an
                    // error.
                    try { RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "10")) } catch (e: Exception) { e.printStackTrace() }
                    // onSuccess runs only after the refresh has started and the task report has
                    // finished.
                    onSuccess()
                } else {
                    onError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onError()
            }
        }
    }

    /**
     * 点赞 / 取消点赞（乐观更新 + 失败回滚）
     */
    fun toggleLike(item: FeaturedItemModel) {
        val worksId = item.id
        // Example: an item with isLike 0 and likeNum 12 shows 1 and 13 at once; when the request
        // fails it returns to 0 and 12.
        val isCurrentlyLiked = item.isLike == 1
        val likeStatus = if (isCurrentlyLiked) "1" else "2"   // "1"=取消，"2"=点赞

        val newIsLike = if (isCurrentlyLiked) 0 else 1
        // Clamped so unliking an item whose count is already 0 leaves 0 instead of -1.
        val newLikeNum = if (isCurrentlyLiked) (item.likeNum - 1).coerceAtLeast(0) else item.likeNum + 1

        // 乐观更新 UI
        _isLike.value = newIsLike
        _likeNum.value = newLikeNum

        // 同步更新 videoList 中对应项
        val listIdx = _videoList.value.indexOfFirst {
            it.id == worksId
        }
        // The index is taken before the request and used again for the rollback; items are only
        // appended after it, so it still points at the same entry.
        if (listIdx >= 0) {
            val updatedList = _videoList.value.toMutableList()
            updatedList[listIdx] = updatedList[listIdx].copy(
                isLike = newIsLike,
                likeNum = newLikeNum
            )
            _videoList.value = updatedList
        }

        // A thrown exception or a refused like rolls back the like.
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.giveLikes(mapOf(
                    "cancel" to likeStatus,
                    "works_id" to worksId,
                    "type" to "2",
                    "to_uid" to item.userUid
                ))
                // error throws IllegalStateException, which the catch below handles, so a refused
                // like is rolled back like a network failure.
                if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")
                // 点赞（非取消点赞时）后上报任务 taskId=8
                if (!isCurrentlyLiked) {
                    // Reported only for a new like, and its failure is caught here so it cannot
                    // roll back a like that succeeded.
                    try { RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "8")) } catch (e: Exception) { e.printStackTrace() }
                }
            } catch (e: Exception) {
                // API 失败：回滚状态
                _isLike.value = if (isCurrentlyLiked) 1 else 0
                // The rollback restores the values from the item passed in, not values read from
                // the flows.
                _likeNum.value = item.likeNum

                // 回滚 videoList 中对应项
                if (listIdx >= 0) {
                    val rollbackList = _videoList.value.toMutableList()
                    rollbackList[listIdx] = rollbackList[listIdx].copy(
                        isLike = item.isLike,
                        likeNum = item.likeNum
                    )
                    _videoList.value = rollbackList
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * 关注 / 取消关注（乐观更新 + 失败回滚）
     */
    fun toggleAttention(item: FeaturedItemModel) {
        // Works like toggleLike: the follow state changes first and is rolled back when the
        // request fails.
        val isCurrentlyFollowed = item.isAttention == 1
        val attentionStatus = if (isCurrentlyFollowed) "1" else "2"  // "1"=取消，"2"=关注

        val newIsAttention = if (isCurrentlyFollowed) 0 else 1

        // 乐观更新页面状态
        _isAttention.value = newIsAttention

        // 同步更新 videoList 中对应项的 isAttention
        val listIdx = _videoList.value.indexOfFirst {
            // Only the first entry with this id is changed, even when the list holds the same id
            // twice.
            it.id == item.id
        }
        if (listIdx >= 0) {
            val updatedList = _videoList.value.toMutableList()
            updatedList[listIdx] = updatedList[listIdx].copy(isAttention = newIsAttention)
            _videoList.value = updatedList
        }

        // Only the author's uid and the cancel flag are sent; the video id plays no part in the
        // request.
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.attentionActions(mapOf(
                    "cancel" to attentionStatus,
                    "attention_uid" to item.userUid
                ))
                // As in toggleLike, a non-success code also rolls back, in addition to exceptions.
                if (resp.code != 0 && resp.code != 200) {
                    // 接口返回业务失败：回滚状态
                    _isAttention.value = if (isCurrentlyFollowed) 1 else 0
                    if (listIdx >= 0) {
                        val rollbackList = _videoList.value.toMutableList()
                        rollbackList[listIdx] = rollbackList[listIdx].copy(
                            isAttention = if (isCurrentlyFollowed) 1 else 0
                        )
                        _videoList.value = rollbackList
                    }
                }
            } catch (e: Exception) {
                // 请求异常：回滚状态
                _isAttention.value = if (isCurrentlyFollowed) 1 else 0
                if (listIdx >= 0) {
                    val rollbackList = _videoList.value.toMutableList()
                    rollbackList[listIdx] = rollbackList[listIdx].copy(
                        isAttention = if (isCurrentlyFollowed) 1 else 0
                    )
                    _videoList.value = rollbackList
                }
                e.printStackTrace()
            }
        }
    }

    // ══════════ GoldWidget Timer Logic ══════════

    private val TAG = "GoldWidget"

    private fun fetchGoldRemainAndStart() {
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.queryVideoNums()
                // Clamped at zero, so total 10 and finish 12 give 0, and no timer starts; total 10
                // and finish 3 give 7, and the timer starts.
                val remain = (resp.realTotal - resp.realFinish).coerceAtLeast(0)
                Log.d(TAG, "[fetchGoldRemainAndStart] code=${resp.code} total=${resp.realTotal} finish=${resp.realFinish} remain=$remain")
                // An exception sets the count to 0, which leaves the loop stopped.
                _goldRemain.value = remain
                if (remain > 0) {
                    startTimer()
                }
            } catch (e: Exception) {
                Log.e(TAG, "接口异常: ${e.message}")
                _goldRemain.value = 0
                e.printStackTrace()
            }
        }
    }

    private fun startTimer() {
        // Keeps a second coroutine from counting down at the same time as a running one.
        if (isTimerRunning) return
        isTimerRunning = true
        isTimerPaused = false
        _timerProgress.value = 0f

        // 30,000 ms in 16 ms steps is exactly 1,875 steps, so elapsed lands on totalMs.
        val totalMs = 30_000L
        val frameMs = 16L

        viewModelScope.launch {
            var elapsed = 0L
            // The coroutine keeps waiting in 16 ms steps while paused, so a paused run takes
            // longer than 30 seconds of wall time.
            while (elapsed < totalMs) {
                delay(frameMs)
                // 暂停期间跳过推进，避免进度跑过头
                if (!isTimerPaused) {
                    elapsed += frameMs
                    // Example: after 100 steps elapsed is 1,600 ms and progress is about 0.053.
                    val progress = (elapsed.toFloat() / totalMs).coerceIn(0f, 1f)
                    _timerProgress.value = progress
                }
            }
            // 倒计时结束，执行上报结算
            _timerProgress.value = 1f
            // Flags are cleared before the report so the next startTimer call from
            // checkRemainAndLoop is not blocked.
            isTimerRunning = false
            isTimerPaused = false
            // The report, the coin effect and the next count query run in order, each in its own
            // coroutine.
            reportAndRefresh()
        }
    }

    private fun reportAndRefresh() {
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "13"))
                Log.d(TAG, "[doTask] code=${resp.code} taskName=${resp.taskName} num=${resp.num}")
                if (resp.code == 0 || resp.code == 200) {
                    // A failed code leaves the previous coin number in place.
                    _coinNum.value = resp.num?.takeIf { it > 0 } ?: 88
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The effect shows for 5 seconds whether or not the report succeeded.
            _showCoinEffect.value = true
            delay(5000)
            _showCoinEffect.value = false
            // The loop goes on only through this call, so it ends as soon as the remaining count
            // reaches 0 or the query fails.
            checkRemainAndLoop()
        }
    }

    private fun checkRemainAndLoop() {
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.queryVideoNums()
                val remain = (resp.realTotal - resp.realFinish).coerceAtLeast(0)
                Log.d(TAG, "[checkRemainAndLoop] code=${resp.code} total=${resp.realTotal} finish=${resp.realFinish} remain=$remain")
                _goldRemain.value = remain
                if (remain > 0) {
                    // Progress drops to 0 here so the bar empties before the next run starts.
                    _timerProgress.value = 0f
                    startTimer()
                }
            } catch (e: Exception) {
                _goldRemain.value = 0
                e.printStackTrace()
            }
        }
    }

    /**
     * 视频第一遍播完 → 暂停进度条
     */
    fun onVideoFirstPlayEnd() {
        // Sets the flag even when no timer is running; the next startTimer call clears it.
        isTimerPaused = true
        Log.d(TAG, "视频第一遍播完，暂停计时")
    }

    /**
     * 切换视频 → 恢复进度条
     */
    fun onVideoPageChanged() {
        // Resumes only a running timer; after pauseTimer has cleared isTimerRunning, a page change
        // no longer resumes the bar.
        if (isTimerPaused && isTimerRunning) {
            isTimerPaused = false
            Log.d(TAG, "切换视频，恢复计时")
        }
    }

    /**
     * 退出页面 → 停止计时器
     */
    fun pauseTimer() {
        // Clearing isTimerRunning does not cancel the counting coroutine; the paused flag keeps it
        // from moving the bar forward.
        isTimerRunning = false
        isTimerPaused = true
        Log.d(TAG, "退出页面，计时器已停止")
    }
}
