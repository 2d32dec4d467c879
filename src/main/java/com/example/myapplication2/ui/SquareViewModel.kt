/*
 * Holds the state for a two-tab screen: a paged feed list and a paged friend list, each exposed as
 * a read-only StateFlow and grown page by page from RetrofitClient.api calls run in
 * viewModelScope. Each list has its own page number, loading flag and has-more flag, so a fetch is
 * skipped while one is running or after an empty page has come back. The first feed page is
 * requested in init, and the friend list is first requested when tab 1 is selected while it is
 * empty. Follow and like toggles change the feed list at once, then call the server and put the
 * old values back if the call fails or throws.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.FeedItemModel
import com.example.myapplication2.network.FriendItemModel
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.ReviewModeManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SquareViewModel : ViewModel() {

    /**
     * changeTab stores any index it is given, but only 0 and 1 start a fetch.
     */
    private val _selectedTabIndex = MutableStateFlow(0) // 默认选中广场 (0代表广场, 1代表交友)
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

    // 广场列表
    private val _feedList = MutableStateFlow<List<FeedItemModel>>(emptyList())
    val feedList: StateFlow<List<FeedItemModel>> = _feedList.asStateFlow()
    /**
     * Starts at 1 and only advances after a non-empty page, so a failed or unparsed request
     * retries the same page on the next call.
     */
    private var feedPageNum = 1
    /**
     * Set before the coroutine starts and cleared in finally, so it is also cleared when the
     * request throws.
     */
    private var isFeedLoading = false
    /**
     * Once false it is never set back to true here, so every later fetchFeedList call returns at
     * once.
     */
    private var feedHasMore = true

    // 交友列表
    private val _friendList = MutableStateFlow<List<FriendItemModel>>(emptyList())
    val friendList: StateFlow<List<FriendItemModel>> = _friendList.asStateFlow()
    private var friendPageNum = 1
    private var isFriendLoading = false
    private var friendHasMore = true

    init {
        // 初始首次拉取数据
        fetchFeedList()
    }

    /**
     * Switching back to a tab whose list already has items does not refetch; further pages come
     * only from calling the fetch methods directly.
     */
    fun changeTab(index: Int) {
        _selectedTabIndex.value = index
        // 切换tab时，如果对应列表为空，则拉取数据
        if (index == 0 && _feedList.value.isEmpty()) {
            fetchFeedList()
        } else if (index == 1 && _friendList.value.isEmpty()) {
            fetchFriendList()
        }
    }

    fun fetchFeedList() {
        if (isFeedLoading || !feedHasMore) return
        // Raised synchronously, before launch, so a second call made right after this one hits the
        // guard above instead of sending a duplicate request for the same page.
        isFeedLoading = true
        println("====> 开始请求广场数据, feedPageNum: $feedPageNum")
        viewModelScope.launch {
            try {
                // workType is sent on every request, and it is "develop" only when
                // ReviewModeManager reports review mode at the moment of the call.
                val params = mapOf<String, Any>(
                    "pageNum" to feedPageNum,
                    "pageSize" to 10,
                    "workType" to if (ReviewModeManager.isReviewModeNow()) "develop" else ""
                )
                println("====> 准备发出的参数: $params")
                val res = RetrofitClient.api.getRecommendedList(params)
                println("====> 广场请求返回 code=${res.code}")
                // 检查结构
                if (res.data?.records == null) {
                    println("====> 警告: 广场请求返回的数据没有 records，或结构完全不匹配！")
                }
                res.data?.records?.firstOrNull()?.let {
                    println("====> 广场第一条数据全貌: $it")
                }
                
                // Code 0 or 200 with non-null data counts as success; anything else leaves the
                // page number and has-more flag unchanged.
                if ((res.code == 0 || res.code == 200) && res.data != null) {
                    // A successful reply whose records are null counts as an empty page; for
                    // example, if page 3 returns no records, feedHasMore becomes false and
                    // feedPageNum stays 3.
                    val newDataList = res.data.records ?: emptyList()
                    // New records are appended to the end without removing duplicates.
                    _feedList.value = _feedList.value + newDataList
                    if (newDataList.isEmpty()) {
                        feedHasMore = false
                    } else {
                        feedPageNum++
                    }
                } else {
                    println("====> 广场请求失败或没有数据")
                }
            } catch (e: Exception) {
                println("====> 广场请求报错: ${e.message}")
                e.printStackTrace()
            } finally {
                isFeedLoading = false
            }
        }
    }

    fun fetchFriendList() {
        if (isFriendLoading || !friendHasMore) return
        isFriendLoading = true
        println("====> 开始请求交友数据, friendPageNum: $friendPageNum")
        viewModelScope.launch {
            try {
                // With no explicit type, this map is inferred as Map<String, Int>.
                val params = mapOf(
                    "pageNum" to friendPageNum,
                    "pageSize" to 10
                )
                println("====> 发送的交友请求参数: $params")
                
                val res = RetrofitClient.api.getFriendList(params)
                println("====> 交友请求返回 raw res=$res")
                
                if (res.code == 0 || res.code == 200) {
                    // 手写防弹解析: 把 data 当成一个巨大的黑盒
                    if (res.data == null) {
                        println("====> 交友请求失败或没拿到正确格式的 data")
                        // Returning from inside try still runs the finally block, so
                        // isFriendLoading is reset.
                        return@launch
                    }
                    
                    try {
                        // data is turned back into JSON and read as a generic map, so the list can
                        // be looked up by key whatever class data was declared with.
                        val dataJson = Gson().toJson(res.data)
                        // 先当成通用 Map
                        val mapType = object : TypeToken<Map<String, Any>>() {}.type
                        val dataMap: Map<String, Any> = Gson().fromJson(dataJson, mapType)
                        
                        // 尝试寻找 可能存在的 record 列表字段
                        val listObj = dataMap["records"] ?: dataMap["list"] ?: dataMap["rows"]
                        
                        if (listObj != null) {
                            val listJson = Gson().toJson(listObj)
                            // 我们尝试反序列化成真实的实体对象
                            val friendListTypeToken = object : TypeToken<List<FriendItemModel>>() {}.type
                            // If the chosen value is not a JSON array of matching objects, Gson
                            // throws here, the inner catch logs it, and nothing is appended.
                            val newDataList: List<FriendItemModel> = Gson().fromJson(listJson, friendListTypeToken)
                            
                            println("====> 成功拿到交友数据并手动反序列化，本次获取 ${newDataList.size} 条记录")
                            _friendList.value = _friendList.value + newDataList
                            if (newDataList.isEmpty()) {
                                friendHasMore = false
                            } else {
                                friendPageNum++
                            }
                        } else {
                            println("====> 后端返回的 data 里没有 records 字段")
                        }
                    } catch (e: Exception) {
                        // This catch keeps a parse error from reaching the outer catch, so it is
                        // logged without a stack trace.
                        println("====> 拿到数据了，但是尝试转成交友列表时报错了: ${e.message}")
                    }
                } else {
                    println("====> 交友请求失败或没拿到正确格式的 data")
                }
            } catch (e: Exception) {
                println("====> 交友请求报错: ${e.message}")
                e.printStackTrace()
            } finally {
                isFriendLoading = false
            }
        }
    }

    /**
     * 切换关注状态（乐观更新 + 接口异步同步 + 失败回滚）
     * @param index 动态列表中对应的索引
     */
    fun toggleFollow(index: Int) {
        // item is captured from this snapshot and is the source for the rollback values used
        // later.
        val currentList = _feedList.value.toMutableList()
        val item = currentList.getOrNull(index) ?: return

        // 目标状态：未关注(0)变已关注(1)，已关注(1)变未关注(0)
        val newIsAttention = if (item.isAttention == 0) 1 else 0
        // 接口入参：关注就传"2"，取消关注就传"1"
        val cancelValue = if (item.isAttention == 0) "2" else "1"

        println("====> [关注] 点击 index=$index, userUid=${item.userUid}, 当前isAttention=${item.isAttention}, 将发送cancel=$cancelValue")

        // ========== 第一步：立即更新 UI（乐观更新） ==========
        _feedList.value = _feedList.value.map {
            // Every entry with the same userUid is updated, not only the one at index; if a user's
            // posts sit at indexes 2 and 5, both flip together.
            if (it.userUid == item.userUid) it.copy(isAttention = newIsAttention) else it
        }

        // ========== 第二步：异步请求接口 ==========
        viewModelScope.launch {
            try {
                val params = mapOf<String, Any>(
                    "cancel" to cancelValue,
                    "attention_uid" to item.userUid
                )
                println("====> [关注] 发送接口参数: $params")
                val res = RetrofitClient.api.attentionActions(params)
                println("====> [关注] 接口返回 code=${res.code}, msg=${res.msg}")
                if (res.code == 0 || res.code == 200) {
                    // 成功：保持乐观更新的状态不变
                } else {
                    // 失败：回滚 UI
                    println("====> [关注] 接口失败，回滚状态")
                    // The rollback writes back the value captured before the click into all of
                    // that user's entries, replacing any change made to them since.
                    _feedList.value = _feedList.value.map {
                        if (it.userUid == item.userUid) it.copy(isAttention = item.isAttention) else it
                    }
                }
            } catch (e: Exception) {
                // 网络异常：回滚 UI
                println("====> [关注] 接口异常: ${e.message}")
                e.printStackTrace()

                _feedList.value = _feedList.value.map {
                    if (it.userUid == item.userUid) it.copy(isAttention = item.isAttention) else it
                }
            }
        }
    }

    /**
     * 切换点赞状态（乐观更新 + 接口异步同步 + 失败回滚）
     * @param index 动态列表中对应的索引
     */
    fun toggleLike(index: Int) {
        // Unlike toggleFollow, only the entry at index changes, even if the same work or user
        // appears elsewhere.
        val currentList = _feedList.value.toMutableList()
        val item = currentList.getOrNull(index) ?: return

        // 目标状态：未点赞(0)变已点赞(1)，已点赞(1)变未点赞(0)
        val newIsLike = if (item.isLike == 0) 1 else 0
        // 点赞数：点赞+1，取消-1
        val newLikeNum = when {
            // For example, likeNum 5 with isLike 0 becomes 6; un-liking with likeNum 0 stays at 0
            // instead of dropping to -1.
            newIsLike == 1 -> item.likeNum + 1
            item.likeNum > 0 -> item.likeNum - 1
            else -> 0
        }

        // 接口入参：点赞就传"2"，取消点赞就传"1"
        val cancelValue = if (item.isLike == 0) "2" else "1"

        // ========== 第一步：立即更新 UI（乐观更新） ==========
        val updatedList = currentList.toMutableList().apply {
            // The whole entry is replaced with a copy, so the StateFlow receives a new list with a
            // changed element.
            this[index] = item.copy(
                isLike = newIsLike,
                likeNum = newLikeNum
            )
        }
        _feedList.value = updatedList

        // ========== 第二步：异步请求接口 ==========
        viewModelScope.launch {
            try {
                val params = mapOf<String, Any>(
                    "cancel" to cancelValue,
                    "works_id" to item.worksId,
                    "type" to "2",
                    "to_uid" to item.userUid
                )
                println("====> [点赞] index=$index, worksId=${item.worksId}, cancel=$cancelValue")
                val res = RetrofitClient.api.giveLikes(params)
                println("====> [点赞] 接口返回 code=${res.code}, msg=${res.msg}")
                if (res.code == 0 || res.code == 200) {
                    // Only after a successful like (cancel "2") is queryGoldDoTasks called; an
                    // error there is only printed and does not undo the like.
                    if (cancelValue == "2") {
                        try {
                            RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "8"))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // 业务失败：回滚 UI
                    println("====> [点赞] 接口失败，回滚状态")
                    // The entry at index is replaced with the pre-click copy, which restores both
                    // isLike and likeNum in one step.
                    val rollbackList = _feedList.value.toMutableList().apply {
                        this[index] = item
                    }
                    _feedList.value = rollbackList
                }
            } catch (e: Exception) {
                // 网络异常：回滚 UI
                println("====> [点赞] 接口异常，回滚状态: ${e.message}")
                e.printStackTrace()

                // 回滚到原始状态
                val rollbackList = _feedList.value.toMutableList().apply {
                    this[index] = item
                }
                _feedList.value = rollbackList
            }
        }
    }
}
