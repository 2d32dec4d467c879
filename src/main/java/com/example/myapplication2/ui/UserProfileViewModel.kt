/*
 * Holds the state for another user's profile screen as read-only StateFlows, each backed by a
 * private MutableStateFlow that only this ViewModel writes. init stores the two ids once and runs
 * one coroutine that fetches info, counts, follow status and badges in that order, then starts the
 * first works page. Later works pages, the album and the follow and like toggles are started by
 * the caller. Every request counts code 0 or 200 as success and prints and swallows exceptions, so
 * a failed call leaves the previous value in place. The follow and like toggles update their flow
 * first and restore the captured old value when the request fails or throws.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.AlbumPicItem
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.UserBadgeModel
import com.example.myapplication2.network.UserProfileModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.max

class UserProfileViewModel : ViewModel() {

    // ==================== 用户信息 ====================
    private val _userInfo = MutableStateFlow<UserProfileModel?>(null)
    val userInfo: StateFlow<UserProfileModel?> = _userInfo.asStateFlow()

    // ==================== 关注/粉丝数 ====================
    private val _attentionCount = MutableStateFlow(0)
    val attentionCount: StateFlow<Int> = _attentionCount.asStateFlow()

    private val _fansCount = MutableStateFlow(0)
    val fansCount: StateFlow<Int> = _fansCount.asStateFlow()

    // ==================== 关注状态 ====================
    private val _isAttention = MutableStateFlow(0)
    /**
     * 0 means not followed; toggleAttention turns 0 into 1 and any other value into 0.
     */
    val isAttention: StateFlow<Int> = _isAttention.asStateFlow()

    // ==================== 徽章列表 ====================
    private val _badgeList = MutableStateFlow<List<UserBadgeModel>>(emptyList())
    val badgeList: StateFlow<List<UserBadgeModel>> = _badgeList.asStateFlow()

    // ==================== 作品列表 ====================
    private val _worksList = MutableStateFlow<List<FeaturedItemModel>>(emptyList())
    val worksList: StateFlow<List<FeaturedItemModel>> = _worksList.asStateFlow()

    // ==================== 相册列表 ====================
    private val _albumList = MutableStateFlow<List<AlbumPicItem>>(emptyList())
    val albumList: StateFlow<List<AlbumPicItem>> = _albumList.asStateFlow()

    // ==================== 加载状态 ====================
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // ==================== 参数 ====================
    private var userId: String = ""      // 对方用户id（用于 getUserInfoById / getUserWorksById）
    private var userUid: String = ""     // 对方用户uid（用于 getOtherCountNums / queryUserBadges）

    // 作品分页
    private var worksPageNo = 1
    /**
     * Set to false by the first empty page and never set back, so no later page is requested for
     * this ViewModel.
     */
    private var worksHasMore = true
    /**
     * Blocks overlapping page requests; the launched coroutine clears it in its finally block.
     */
    private var isWorksLoading = false

    /**
     * 初始化参数（从导航参数传入）
     * @param userId  对方用户id → 用于 getUserInfoById / getUserWorksById
     * @param userUid 对方用户uid → 用于 getOtherCountNums / queryUserBadges
     */
    fun init(userId: String, userUid: String) {
        // This guard keys on userId only, so if a blank userId is passed, every later call runs
        // all the fetches again.
        if (this.userId.isNotBlank()) return  // 已初始化过

        this.userId = userId
        this.userUid = userUid
        println("====> [UserProfile] init userId=$userId, userUid=$userUid")

        // Stays true across the four sequential suspend fetches, because each one is awaited in
        // order.
        _isLoading.value = true
        viewModelScope.launch {
            // 依次请求用户信息、关注/粉丝数、关注状态、徽章
            fetchUserInfo()
            fetchCountNums()
            fetchAttentionStatus()
            fetchBadges()
            // fetchWorks launches its own coroutine and returns at once, so isLoading turns false
            // before the works page arrives; progress for works is tracked by isWorksLoading
            // instead.
            fetchWorks()  // 默认加载作品

            _isLoading.value = false
        }
    }

    /**
     * 获取用户信息 → getUserInfoById
     */
    private suspend fun fetchUserInfo() {
        try {
            val response = RetrofitClient.api.getUserInfoById(userId)
            println("====> [UserProfile] getUserInfoById raw: $response")
            println("====> [UserProfile] wxInfo: ${response.wxInfo}")
            // On success with a null wxInfo, userInfo keeps its previous value.
            if (response.code == 0 || response.code == 200) {
                if (response.wxInfo != null) {
                    _userInfo.value = response.wxInfo
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取关注/粉丝数 → getOtherCountNums
     */
    private suspend fun fetchCountNums() {
        try {
            val response = RetrofitClient.api.getOtherCountNums(
                mapOf("user_uid" to userUid)
            )
            if (response.code == 0 || response.code == 200) {
                // Null counts become 0, but a null countList leaves both counts unchanged.
                response.countList?.let { count ->
                    _attentionCount.value = count.attentionCount ?: 0
                    _fansCount.value = count.fansCount ?: 0
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取关注状态（通过 getOtherUserInfo 获取 isAttention）
     */
    private suspend fun fetchAttentionStatus() {
        try {
            // Follow status comes from a second endpoint queried by userId, separate from the
            // getUserInfoById response.
            val response = RetrofitClient.api.getOtherUserInfo(userId)
            if (response.code == 0 || response.code == 200) {
                response.wxInfo?.let { wxInfo ->
                    _isAttention.value = wxInfo.isAttention
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取徽章列表 → queryUserBadges
     */
    private suspend fun fetchBadges() {
        try {
            val response = RetrofitClient.api.queryUserBadges(userUid)
            if (response.code == 0 || response.code == 200) {
                response.list?.let {
                    _badgeList.value = it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取作品列表 → getUserWorksById
     */
    fun fetchWorks() {
        // Returns without a request while a page is in flight or after an empty page has been
        // seen.
        if (isWorksLoading || !worksHasMore) return
        isWorksLoading = true

        viewModelScope.launch {
            try {
                // Review mode is read at each page request and sent as appAuditStatus 1 or 0.
                val isReview = if (ReviewModeManager.isReviewModeNow()) 1 else 0
                val response = RetrofitClient.api.getUserWorksById(
                    pageNo = worksPageNo,
                    pageSize = 10,
                    userId = userId,
                    accountId = userId,
                    appAuditStatus = isReview
                )
                if (response.code == 0 || response.code == 200) {
                    response.worksList?.let { works ->
                        _worksList.value = _worksList.value + works
                        if (works.isEmpty()) {
                            worksHasMore = false
                        } else {
                            worksPageNo++
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isWorksLoading = false
            }
        }
    }

    /**
     * 获取相册 → getUserPictures
     */
    fun fetchAlbum() {
        // Only a non-empty album stops a reload, so after a failure or an empty urls list the next
        // call requests it again.
        if (_albumList.value.isNotEmpty()) return  // 已加载过
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.getUserPictures(
                    mapOf("userId" to userId, "type" to "1")
                )
                if (response.code == 0 || response.code == 200) {
                    response.urls?.let {
                        _albumList.value = it
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 切换关注/取消关注 → attentionActions
     */
    fun toggleAttention() {
        val current = _isAttention.value
        val cancel = if (current == 0) "2" else "1"  // 2=关注, 1=取消关注
        // The new value is decided before the request so the UI can show it at once.
        val newValue = if (current == 0) 1 else 0

        // 乐观更新
        _isAttention.value = newValue

        viewModelScope.launch {
            try {
                // 优先使用详情接口返回的 uid
                val attentionUid = _userInfo.value?.uid?.takeIf { it.isNotBlank() } ?: userUid
                if (attentionUid.isBlank()) {
                    _isAttention.value = current // 无法操作，回滚
                    return@launch
                }
                val response = RetrofitClient.api.attentionActions(
                    mapOf(
                        "cancel" to cancel,
                        "attention_uid" to attentionUid
                    )
                )
                // Rollback writes back the value captured before the toggle, not the inverse of
                // the current value.
                if (response.code != 0 && response.code != 200) {
                    // 回滚
                    _isAttention.value = current
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _isAttention.value = current // 回滚
            }
        }
    }

    /**
     * 点赞作品 → giveLikes
     */
    fun toggleLike(index: Int) {
        val works = _worksList.value
        // An out-of-range index is ignored and no request is sent.
        if (index !in works.indices) return
        val item = works[index]
        val cancel = if (item.isLike == 0) "2" else "1"  // 2=点赞, 1=取消
        val newIsLike = if (item.isLike == 0) 1 else 0
        // For example, isLike 0 with likeNum 5 gives isLike 1 and likeNum 6, while isLike 1 with
        // likeNum 0 gives isLike 0 and likeNum 0, because max stops the count going below zero.
        val newLikeNum = if (newIsLike == 1) item.likeNum + 1 else max(0, item.likeNum - 1)

        // 乐观更新
        val updated = works.toMutableList()
        updated[index] = item.copy(isLike = newIsLike, likeNum = newLikeNum)
        _worksList.value = updated

        viewModelScope.launch {
            try {
                // The request uses the item captured before the optimistic update, so cancel and
                // the ids match the state the user tapped.
                val response = RetrofitClient.api.giveLikes(
                    mapOf(
                        "cancel" to cancel,
                        "works_id" to (item.worksId ?: ""),
                        "type" to "2",
                        "to_uid" to item.userUid
                    )
                )
                if (response.code != 0 && response.code != 200) {
                    // 回滚
                    val rollback = _worksList.value.toMutableList()
                    // Replaces whatever is now at index in the current list with the snapshot
                    // taken before the tap, keeping any other items that changed in the meantime.
                    rollback[index] = item
                    _worksList.value = rollback
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // 回滚
                val rollback = _worksList.value.toMutableList()
                // Same rollback as the failed-code path, applied when the request throws.
                rollback[index] = item
                _worksList.value = rollback
            }
        }
    }
}
