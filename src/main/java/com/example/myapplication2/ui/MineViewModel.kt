/*
 * Holds the state behind the "mine" profile screen: header, nickname and uid from StorageManager,
 * follow and fan counts, charm value, a paged list of the user's works, and a picture album. Each
 * network call runs in viewModelScope through RetrofitClient.api, counts code 0 or 200 as success,
 * and publishes results through StateFlows the UI collects. Album uploads need an OSS policy
 * fetched at init; files go through OssUploadHelper, their URLs are registered with
 * saveMyPictures, and the album is then reloaded. Works paging is guarded by a flag and a job
 * handle, and likes update the list at once and roll back on failure.
 */
package com.example.myapplication2.ui

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.AlbumPicItem
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.FileUploadPicRequest
import com.example.myapplication2.network.OssPolicyData
import com.example.myapplication2.network.OssUploadHelper
import com.example.myapplication2.network.PicValueItem
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.StorageManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MineViewModel : ViewModel() {

    // ── 用户头像/昵称 ──────────────────────────────
    private val _userHeader = MutableStateFlow(StorageManager.getUserInfo()?.header ?: "")
    /**
     * All three profile flows start from the stored user info at construction, or an empty string
     * when none is saved; refreshUserInfo later replaces header and nickname, while the uid flow
     * is not changed after construction.
     */
    val userHeader: StateFlow<String> = _userHeader.asStateFlow()

    private val _userNickName = MutableStateFlow(StorageManager.getUserInfo()?.nickName ?: "")
    val userNickName: StateFlow<String> = _userNickName.asStateFlow()

    private val _userUid = MutableStateFlow(StorageManager.getUserInfo()?.uid ?: "")
    val userUid: StateFlow<String> = _userUid.asStateFlow()

    // ── 统计数据 ────────────────────────────────────
    private val _attentionCount = MutableStateFlow(0)
    /**
     * Both counts stay 0 until fetchCountNums succeeds, and a successful response without
     * countList sets them back to 0.
     */
    val attentionCount: StateFlow<Int> = _attentionCount.asStateFlow()

    private val _fansCount = MutableStateFlow(0)
    val fansCount: StateFlow<Int> = _fansCount.asStateFlow()

    private val _charmValue = MutableStateFlow(0L)
    /**
     * Seeded once in init from stored info and not refreshed anywhere in this class.
     */
    val charmValue: StateFlow<Long> = _charmValue.asStateFlow()

    // ── 个人作品列表 ─────────────────────────────────
    val worksList: SnapshotStateList<WorkItem> = mutableStateListOf<WorkItem>()

    /**
     * Accumulates every page fetched so far: fetchUserWorks appends, refreshWorks clears, and
     * toggleUserWorkLike replaces single entries.
     */
    private val _userWorks = MutableStateFlow<List<FeaturedItemModel>>(emptyList())
    val userWorks: StateFlow<List<FeaturedItemModel>> = _userWorks.asStateFlow()
    /**
     * A plain field checked synchronously by fetchUserWorks, so a second call made before the
     * coroutine starts is rejected; _isWorksLoading mirrors it for the UI.
     */
    private var isWorksLoadingFlag = false
    /**
     * Kept so refreshWorks can cancel a page request that is still in flight.
     */
    private var worksJob: Job? = null
    private val _isWorksLoading = MutableStateFlow(false)
    val isWorksLoading: StateFlow<Boolean> = _isWorksLoading.asStateFlow()
    /**
     * The next page to request. It starts at 1 and advances only after a non-empty page, while
     * worksHasMore turns false after an empty successful page.
     */
    private var worksPage = 1
    private var worksHasMore = true

    // ── 相册 ────────────────────────────────────────
    private val _albumList = MutableStateFlow<List<AlbumPicItem>>(emptyList())
    val albumList: StateFlow<List<AlbumPicItem>> = _albumList.asStateFlow()
    private val _isAlbumLoading = MutableStateFlow(false)
    val isAlbumLoading: StateFlow<Boolean> = _isAlbumLoading.asStateFlow()
    private val _albumUploadCount = MutableStateFlow(0)   // 上传中张数，0=未上传
    val albumUploadCount: StateFlow<Int> = _albumUploadCount.asStateFlow()
    private val _albumToast = MutableStateFlow<String?>(null)  // 一次性提示
    val albumToast: StateFlow<String?> = _albumToast.asStateFlow()
    /**
     * Null until fetchOssPolicy succeeds; uploadAlbumImages will not start an upload without it.
     */
    private var ossPolicy: OssPolicyData? = null
    /**
     * Set only after a successful album fetch, so onAlbumTabSelected tries again after a failed
     * one.
     */
    private var albumLoaded = false

    fun refreshUserInfo() {
        viewModelScope.launch {
            try {
                // The stored id is used when it is non-blank, otherwise the uid: with id "" and
                // uid "u1" the request is sent for "u1".
                val userId = StorageManager.getUserInfo()?.id?.takeIf { it.isNotBlank() }
                    ?: StorageManager.getUserInfo()?.uid ?: ""

                val resp = RetrofitClient.api.getUserInfoById(userId)
                // A non-success code leaves the flows showing whatever they held before.
                if (resp.code != 0 && resp.code != 200) return@launch

                val wx = resp.wxInfo ?: return@launch

                // A null field in the response keeps the stored value, as the saved copy below does.
                val stored = StorageManager.getUserInfo()
                _userHeader.value = wx.header ?: stored?.header ?: ""
                _userNickName.value = wx.nickName ?: stored?.nickName ?: ""

                // The stored copy is updated only when one exists; with nothing saved, only the
                // flows change.
                stored?.let { old ->
                    val newHeader = wx.header ?: old.header
                    val newNickName = wx.nickName ?: old.nickName
                    val updated = old.copy(
                        nickName = newNickName,
                        header = newHeader
                    )
                    StorageManager.saveUserInfo(updated)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // On any exception the flows fall back to the stored values, which undoes nothing
                // if storage already matches them.
                val old = StorageManager.getUserInfo()
                _userHeader.value = old?.header ?: ""
                _userNickName.value = old?.nickName ?: ""
            }
        }
    }

    fun onReturnFromEditProfile() {
        // Fetches from the server again, so edits made on the profile screen show up here.
        refreshUserInfo()
    }
    /**
     * Loads the first page only when the list is empty and no request is pending; fetchUserWorks
     * itself also refuses once paging has ended.
     */
    fun onPageReady() {
        if (_userWorks.value.isEmpty() && !isWorksLoadingFlag) {
            fetchUserWorks()
        }
    }

    init {
        // The policy fetch and the profile refresh launch separate coroutines, so they run
        // concurrently after the charm value is set.
        _charmValue.value = StorageManager.getUserInfo()?.charmValue ?: 0L
        // The counts are read each time 我的 shows (MineScreen), so not here as well.
        fetchOssPolicy()
        refreshUserInfo() // ← 每次 ViewModel 初始化时拉取最新昵称/头像
    }

    fun refreshWorks() {
        // Resetting both paging fields first means the fetch below starts at page 1, even after an
        // empty page had ended paging.
        worksPage = 1
        worksHasMore = true
        // Cancelling an earlier request still running and clearing the flag lets the fetch below
        // start, and keeps the old page out of the cleared list.
        worksJob?.cancel()
        isWorksLoadingFlag = false
        _userWorks.value = emptyList()
        fetchUserWorks()
    }

    private fun fetchOssPolicy() {
        viewModelScope.launch {
            try {
                // A failure or non-success code keeps any earlier policy, so a previously fetched
                // one stays usable.
                val resp = RetrofitClient.api.getOssPolicy()
                if (resp.code == 0 || resp.code == 200) {
                    resp.data?.let { ossPolicy = it }
                }
            } catch (e: Exception) {
                // 静默失败，不影响主流程
                Log.e("MineAlbum", "OSS Policy 获取失败: ${e.message}")
            }
        }
    }

    fun onAlbumTabSelected() {
        if (!albumLoaded) fetchAlbumList()
    }

    fun fetchAlbumList() {
        // Set before launching, so the UI sees loading at once; each call starts its own request,
        // and the finally block clears the flag whatever happens.
        _isAlbumLoading.value = true
        viewModelScope.launch {
            try {
                val userId = StorageManager.getUserInfo()
                    ?.let { u -> u.id.takeIf { it.isNotBlank() } ?: u.uid }
                    ?: ""

                val resp = RetrofitClient.api.getMyPictures(
                    mapOf("userId" to userId, "type" to "1")
                )
                Log.d("MineAlbum", "fetchAlbumList code=${resp.code}, size=${resp.urls?.size}")
                if (resp.code == 0 || resp.code == 200) {
                    // A successful response with no urls shows an empty album.
                    _albumList.value = resp.urls ?: emptyList()
                    albumLoaded = true
                }
            } catch (e: Exception) {
                Log.e("MineAlbum", "获取相册失败: ${e.message}", e)
            } finally {
                _isAlbumLoading.value = false
            }
        }
    }

    // ── 相册上传 ──────────────────────────────────────────
    fun uploadAlbumImages(localPaths: List<String>) {
        // 尚无上传凭证时提示并重新获取
        val policy = ossPolicy
        // The policy is read once into a local, so the upload keeps using that object even if a
        // later fetch replaces the field.
        if (policy == null) {
            _albumToast.value = "正在初始化上传服务，请稍后重试"
            fetchOssPolicy()
            return
        }
        // Set before the coroutine so the UI can show progress; the finally block resets it to 0
        // on success, failure or exception.
        _albumUploadCount.value = localPaths.size
        viewModelScope.launch {
            try {
                val ossUrls = OssUploadHelper.uploadImages(policy, localPaths)
                // An empty result counts as failure and nothing is saved.
                if (ossUrls.isEmpty()) {
                    _albumToast.value = "图片上传失败，请重试"
                    return@launch
                }
                // Uses the same id-else-uid fallback as the album and works requests.
                val userId = StorageManager.getUserInfo()?.let { it.id.takeIf { i -> i.isNotBlank() } ?: it.uid }
                    ?: ""
                val ossList = ossUrls.map {
                    PicValueItem(
                        url = it
                    )
                }

                // 用 saveMyPictures，type=1（相册）
                val resp = RetrofitClient.api.saveMyPictures(
                    FileUploadPicRequest(
                        userId = userId,
                        picValue = ossList,
                        type = "1",
                        worksId = ""
                    )
                )
                Log.d("MineAlbum", "saveMyPictures code=${resp.code}, worksId=${resp.worksId}")
                if (resp.code == 0 || resp.code == 200) {
                    // Clearing the flag and refetching loads the new pictures from the server. The
                    // success toast is set as soon as that fetch is launched, not when it
                    // finishes.
                    albumLoaded = false
                    fetchAlbumList()
                    _albumToast.value = "上传成功"
                } else {
                    _albumToast.value = resp.msg?.takeIf { it.isNotBlank() } ?: "保存失败"
                }
            } catch (e: Exception) {
                Log.e("MineAlbum", "上传相册图片异常: ${e.message}", e)
                _albumToast.value = "上传失败：${e.message}"
            } finally {
                _albumUploadCount.value = 0
            }
        }
    }

    // ── 删除相册图片 ──────────────────────────────────────
    fun deleteAlbumPic(item: AlbumPicItem) {
        // On success the item is removed locally by picId instead of refetching, so every entry
        // sharing that picId disappears.
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.deleteMyPictures(
                    mapOf("picId" to item.picId, "type" to "1")
                )
                Log.d("MineAlbum", "deleteMyPictures code=${resp.code}")
                if (resp.code == 0 || resp.code == 200) {
                    _albumList.value = _albumList.value.filter { it.picId != item.picId }
                } else {
                    _albumToast.value = resp.msg?.takeIf { it.isNotBlank() } ?: "删除失败"
                }
            } catch (e: Exception) {
                Log.e("MineAlbum", "删除图片异常: ${e.message}", e)
                _albumToast.value = "删除失败"
            }
        }
    }

    /**
     * StateFlow ignores a value equal to the current one, so clearing after display lets the same
     * message be shown again later.
     */
    fun clearAlbumToast() { _albumToast.value = null }


    fun fetchUserWorks() {
        // Returns at once while a page is loading or after an empty page ended paging.
        if (isWorksLoadingFlag || !worksHasMore) return
        isWorksLoadingFlag = true
        _isWorksLoading.value = true

        worksJob = viewModelScope.launch {
            try {
                val userId = StorageManager.getUserInfo()
                    ?.let { u -> u.id.takeIf { it.isNotBlank() } ?: u.uid }
                    ?: ""

                Log.d("MineDebug", "fetchUserWorks → userId=$userId, page=$worksPage")

                // Ten works per page; the same id is sent as both userId and accountId, and
                // appAuditStatus is 1 in review mode, otherwise 0.
                val response = RetrofitClient.api.getUserWorks(
                    pageNo   = worksPage,
                    pageSize = 10,
                    userId   = userId,
                    accountId = userId,
                    appAuditStatus = if (ReviewModeManager.isReviewModeNow()) 1 else 0
                )

                Log.d("MineDebug", "response → code=${response.code}, size=${response.worksList?.size}")

                val isSuccess = response.code == 0 || response.code == 200
                if (isSuccess) {
                    val newWorks = response.worksList ?: emptyList()
                    _userWorks.value = _userWorks.value + newWorks  // ✅ 追加而非覆盖
                    // Paging stops only on an empty page. A short page still leads to another
                    // request, so pages of 10 and 3 are followed by one more that returns 0 and
                    // ends paging.
                    if (newWorks.isNotEmpty()) {
                        worksPage++
                    } else {
                        worksHasMore = false  // 返回空列表才停止，否则继续尝试下一页
                    }
                }
            } catch (e: Exception) {
                Log.e("MineDebug", "异常: ${e.message}", e)
            } finally {
                // A job cancelled by refreshWorks skips this reset, so it cannot clear the flag
                // owned by the new request. A non-success code leaves the page number unchanged,
                // so the next call asks for the same page again.
                if (isActive) {
                    isWorksLoadingFlag = false
                    _isWorksLoading.value = false
                }
            }
        }
    }

    fun fetchCountNums() {
        viewModelScope.launch {
            try {
                // The request sends an empty parameter map; a failure leaves the previous counts
                // in place.
                val response = RetrofitClient.api.getCountNums(emptyMap())
                val isSuccess = response.code == 0 || response.code == 200
                if (isSuccess) {
                    _attentionCount.value = response.countList?.attentionCount ?: 0
                    _fansCount.value = response.countList?.fansCount ?: 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ─── 点赞 ────────────────────────────────────────────────────
    // 对应参数：works_id, to_uid, cancel="1"取消/"2"点赞, type="2"作品
    fun toggleUserWorkLike(item: FeaturedItemModel) {
        // The key is worksId when non-blank, otherwise id; the same rule locates the entry here
        // and in the rollback.
        val wid = item.worksId?.takeIf { it.isNotBlank() } ?: item.id
        val index = _userWorks.value.indexOfFirst {
            (it.worksId?.takeIf { id -> id.isNotBlank() } ?: it.id) == wid
        }
        // An item that is not in the list is ignored, and no request is sent.
        if (index == -1) return

        // The current state comes from the passed item, not the list entry. A liked item with
        // likeNum 5 sends cancel "1" and becomes 4 with isLike 0, and a liked item at 0 stays at
        // 0.
        val isCurrentlyLiked = item.isLike == 1
        val likeStatus = if (isCurrentlyLiked) "1" else "2"  // 已点赞→取消, 未点赞→点赞

        // 乐观更新UI
        val newLikeNum = if (isCurrentlyLiked) maxOf(0, item.likeNum - 1) else item.likeNum + 1
        val updatedList = _userWorks.value.toMutableList()
        updatedList[index] = item.copy(likeNum = newLikeNum, isLike = if (isCurrentlyLiked) 0 else 1)
        _userWorks.value = updatedList

        Log.d("MineDebug", "toggleLike → wid=$wid, cancel=$likeStatus, to_uid=${item.userUid}")

        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.giveLikes(
                    params = mapOf(
                        "cancel" to likeStatus,   // "1"=取消, "2"=点赞
                        "works_id" to wid,        // 作品ID
                        "type" to "2",            // 2=作品
                        "to_uid" to item.userUid  // 接收者uid
                    )
                )
                Log.d("MineDebug", "giveLikes response → code=${resp.code}, msg=${resp.msg}")
                // error throws IllegalStateException, so a rejected response takes the same catch
                // path as a network exception.
                if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")
            } catch (e: Exception) {
                Log.e("MineDebug", "giveLikes 异常: ${e.message}")
                e.printStackTrace()
                // 失败回滚UI
                val rollbackList = _userWorks.value.toMutableList()
                // The index is looked up again because the list may have been refreshed or
                // appended while the request was pending.
                val rollbackIdx = rollbackList.indexOfFirst { (it.worksId?.takeIf { id -> id.isNotBlank() } ?: it.id) == wid }
                if (rollbackIdx >= 0) {
                    // A thrown exception or a non-success code rolls back. The rollback restores
                    // the exact snapshot passed in.
                    rollbackList[rollbackIdx] = item
                    _userWorks.value = rollbackList
                }
            }
        }
    }

}
