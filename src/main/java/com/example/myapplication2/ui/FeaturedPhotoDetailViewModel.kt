/*
 * Holds the state of one work's detail screen: the work's details, a paged comment list, and
 * loading and commenting flags, each exposed read-only as a StateFlow. init must run first; it
 * sets the work, resets paging, and starts the detail request and the first comment page. Each
 * fetchComments call appends one page of up to 10 comments and advances the page until an empty
 * page arrives. toggleLike and toggleAttention change the detail at once and restore the earlier
 * copy if the request fails. sendComment posts a comment, then reloads comments from page 1 and
 * raises the local comment count.
 */
package com.example.myapplication2.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.FeaturedCommentModel
import com.example.myapplication2.network.NoteParticularsData
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FeaturedPhotoDetailViewModel : ViewModel() {

    private val _detail = MutableStateFlow<NoteParticularsData?>(null)
    val detail: StateFlow<NoteParticularsData?> = _detail.asStateFlow()

    private val _comments = MutableStateFlow<List<FeaturedCommentModel>>(emptyList())
    val comments: StateFlow<List<FeaturedCommentModel>> = _comments.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isCommenting = MutableStateFlow(false)
    val isCommenting: StateFlow<Boolean> = _isCommenting.asStateFlow()

    /**
     * worksId and toUid are read by every request when it is built, so they should be set through
     * init rather than assigned directly.
     */
    var worksId: String = ""
    var toUid: String = ""
    private var workType: String = "1"
    /**
     * Checked and set before the coroutine launches, so two quick calls cannot start two loads of
     * the same page; _isLoading only mirrors it for the UI.
     */
    private var isLoadingFlag = false
    /**
     * Next page to request, counted from 1; it advances only after a non-empty page.
     */
    private var page = 1
    /**
     * Set false by an empty page; after that fetchComments does nothing until init or a successful
     * sendComment resets it.
     */
    private var hasMore = true
    private var commentsJob: Job? = null

    fun init(id: String, toUid: String = "", workType: String = "1") {
        Log.d("PhotoDetail", "init called: id=$id toUid=$toUid workType=$workType")
        // A repeat call with the same non-blank id keeps the loaded state and starts no requests;
        // a blank id always reloads.
        if (worksId == id && id.isNotBlank()) return
        worksId = id
        this.toUid = toUid
        this.workType = workType
        page = 1
        hasMore = true
        // A page still loading for the previous work is dropped, so it cannot fill the new list.
        commentsJob?.cancel()
        isLoadingFlag = false
        _comments.value = emptyList()
        _detail.value = null
        fetchDetail()
        fetchComments()
    }

    private fun fetchDetail() {
        viewModelScope.launch {
            try {
                // The request map is kept so its worksId can be compared with the current one when
                // the response arrives.
                val req = mapOf("worksId" to worksId, "workType" to workType)
                val resp = RetrofitClient.api.getNoteParticulars(req)
                Log.d("PhotoDetail", "code=${resp.code} msg=${resp.msg}")
                Log.d("PhotoDetail", "data=${resp.data}")
                Log.d("PhotoDetail", "uploadFileList=${resp.data?.uploadFileList}")
                // Both 0 and 200 count as success. On any other code, or once init has moved to
                // another work, the detail is left as it is.
                if ((resp.code == 0 || resp.code == 200) && resp.data != null && req["worksId"] == worksId) {
                    _detail.value = resp.data
                }
            } catch (e: Exception) {
                Log.e("PhotoDetail", "fetchDetail error: ${e.message}", e)
                e.printStackTrace()
            }
        }
    }

    fun fetchComments() {
        // Returns without any request while a page is in flight or after the list has ended.
        if (isLoadingFlag || !hasMore) return
        isLoadingFlag = true
        _isLoading.value = true
        commentsJob = viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.getFeaturedCommentLists(
                    mapOf("works_id" to worksId, "page" to page, "limit" to 10)
                )
                if (resp.code == 0 || resp.code == 200) {
                    val list = resp.data ?: emptyList()
                    // Pages are appended: 10 loaded comments plus a second page of 10 gives 20,
                    // and page goes from 2 to 3. An error code changes neither page nor hasMore,
                    // so the next call retries the same page.
                    _comments.value = _comments.value + list
                    if (list.isNotEmpty()) page++ else hasMore = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A request cancelled by a reload leaves the flags to the reload's own request.
                if (isActive) {
                    isLoadingFlag = false
                    _isLoading.value = false
                }
            }
        }
    }

    /**
     * Flips the like before the server answers. With isLike 0 and likeNum 5 it becomes 1 and 6;
     * with isLike 1 it becomes 0 and 4.
     */
    fun toggleLike() {
        val current = _detail.value ?: return
        val isLiked = current.isLike == 1
        _detail.value = current.copy(
            isLike = if (isLiked) 0 else 1,
            likeNum = if (isLiked) current.likeNum - 1 else current.likeNum + 1
        )
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.giveLikes(
                    mapOf("cancel" to if (isLiked) "1" else "2", "works_id" to worksId, "type" to "2", "to_uid" to toUid)
                )
                // A refused like is reverted below, like a failed request.
                if (resp.code != 0 && resp.code != 200) error(resp.msg ?: "点赞失败")
                // 点赞完成任务
                if (!isLiked) {
                    // Runs only after a new like succeeds; its own catch keeps a failure here from
                    // reverting the like.
                    try {
                        RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "8"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _detail.value = current // revert
            }
        }
    }

    fun toggleAttention() {
        val current = _detail.value ?: return
        val isFollowed = current.isAttention == 1
        // Only a thrown exception restores the earlier value; the response code is not checked.
        _detail.value = current.copy(isAttention = if (isFollowed) 0 else 1)
        viewModelScope.launch {
            try {
                RetrofitClient.api.attentionActions(
                    mapOf("cancel" to if (isFollowed) "1" else "2", "attention_uid" to toUid)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _detail.value = current
            }
        }
    }

    fun sendComment(comment: String, onSuccess: () -> Unit, onError: () -> Unit) {
        // Comments shorter than 2 characters fail at once, with no request sent.
        if (comment.length < 2) {
            onError()
            return
        }
        // Without stored user info the user id is sent as an empty string.
        val userId = StorageManager.getUserInfo()?.uid?.toString() ?: ""
        _isCommenting.value = true
        viewModelScope.launch {
            try {
                val resp = RetrofitClient.api.sendComments(
                    mapOf("to_uid" to toUid, "user_uid" to userId, "works_id" to worksId, "comment" to comment, "reply_id" to "")
                )
                if (resp.code == 0 || resp.code == 200) {
                    // Paging is reset first, and a page still loading is dropped; otherwise
                    // fetchComments would return early, or the old page would fill the new list.
                    page = 1
                    hasMore = true
                    commentsJob?.cancel()
                    isLoadingFlag = false
                    _comments.value = emptyList()
                    // bump the comment count
                    _detail.value?.let {
                        _detail.value = it.copy(commentNum = it.commentNum + 1)
                    }
                    // Launches the reload without waiting, so onSuccess runs before the first new
                    // page arrives.
                    fetchComments()
                    // 评论完成任务
                    try {
                        RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "10"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    onSuccess()
                } else {
                    onError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onError()
            } finally {
                // Clears the flag after success, an error code or an exception alike.
                _isCommenting.value = false
            }
        }
    }
}
