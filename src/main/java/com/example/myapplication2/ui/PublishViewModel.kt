/*
 * Backs a post composer: it holds the draft text, up to nine images or one video, and up to three
 * topic ids as StateFlows for the UI, and on creation it loads an OSS upload policy and the topic
 * list. submit() chooses a path from the media present. It uploads files to OSS, registers them to
 * obtain a worksId, then calls submitToServer, which posts the note, clears the draft and sets
 * publishSuccess after a one-second pause. toastMsg and publishSuccess stay set until the UI calls
 * clearToast and resetPublishSuccess.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.FileUploadPicRequest
import com.example.myapplication2.network.FileUploadVideoRequest
import com.example.myapplication2.network.OssPolicyData
import com.example.myapplication2.network.OssUploadHelper
import com.example.myapplication2.network.PicValueItem
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.TopicTypeModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PublishViewModel : ViewModel() {

    // OSS Policy 缓存
    private var ossPolicy: OssPolicyData? = null

    // 话题列表 (API 返回)
    private val _topicList = MutableStateFlow<List<TopicTypeModel>>(emptyList())
    val topicList: StateFlow<List<TopicTypeModel>> = _topicList.asStateFlow()

    // 已选话题IDs (用于 topicType 参数)
    private val _selectedTopicIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Only sent with video posts; the image and text paths pass an empty set, and removeVideo
     * clears it.
     */
    val selectedTopicIds: StateFlow<Set<String>> = _selectedTopicIds.asStateFlow()

    // 文字内容
    private val _content = MutableStateFlow("")
    val content: StateFlow<String> = _content.asStateFlow()

    // 选中图片列表
    private val _imageList = MutableStateFlow<List<SelectedMediaItem>>(emptyList())
    val imageList: StateFlow<List<SelectedMediaItem>> = _imageList.asStateFlow()

    // 选中视频
    private val _videoItem = MutableStateFlow<SelectedMediaItem?>(null)
    val videoItem: StateFlow<SelectedMediaItem?> = _videoItem.asStateFlow()

    // 上传进度
    private val _uploadProgress = MutableStateFlow(0)
    val uploadProgress: StateFlow<Int> = _uploadProgress.asStateFlow()

    // 是否正在上传
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    // Toast 消息（一次性事件，消费后清空）
    private val _toastMsg = MutableStateFlow<String?>(null)
    /**
     * StateFlow drops a value equal to the current one, so the same message set twice without
     * clearToast in between reaches the UI only once.
     */
    val toastMsg: StateFlow<String?> = _toastMsg.asStateFlow()

    // 发布成功标志
    private val _publishSuccess = MutableStateFlow(false)
    /**
     * Once true it stays true until resetPublishSuccess, so the UI should reset it after reacting.
     */
    val publishSuccess: StateFlow<Boolean> = _publishSuccess.asStateFlow()

    /**
     * Both requests run as separate coroutines with no ordering between them; a submit before the
     * policy arrives only produces the "initializing" toast.
     */
    init {
        fetchOssPolicy()
        fetchTopicList()
    }

    fun onContentChange(text: String) {
        _content.value = text
    }

    fun addImages(items: List<SelectedMediaItem>) {
        val current = _imageList.value.toMutableList()
        // Caps the list at nine. For example, with 7 already chosen and 5 offered, take(2) leaves
        // 9 in total; at 9 nothing more is added. Because setVideo empties this list, size never
        // exceeds nine and remaining never goes negative.
        val remaining = 9 - current.size
        current.addAll(items.take(remaining))
        _imageList.value = current
        // 选图片时清除视频
        _videoItem.value = null
    }

    fun removeImage(index: Int) {
        val current = _imageList.value.toMutableList()
        // An out-of-range index leaves the list unchanged instead of throwing.
        if (index in current.indices) {
            current.removeAt(index)
        }
        _imageList.value = current
    }

    fun setVideo(item: SelectedMediaItem) {
        // Replaces any earlier video and drops all images, so images and video never coexist;
        // selected topics are kept.
        _videoItem.value = item
        // 选视频时清空图片
        _imageList.value = emptyList()
    }

    fun removeVideo() {
        _videoItem.value = null
        // Topics are cleared with the video because only the video path sends them.
        _selectedTopicIds.value = emptySet()
    }

    /** 切换话题选中（最多3个） */
    fun toggleTopic(topic: TopicTypeModel) {
        val current = _selectedTopicIds.value.toMutableSet()
        // Removing always works, even at the limit; adding to a full set shows a toast and leaves
        // the set unchanged. For example, with {a,b,c}, toggling d keeps {a,c,b} and toggling b
        // gives {a,c}.
        if (current.contains(topic.id)) {
            current.remove(topic.id)
        } else {
            if (current.size >= 3) {
                _toastMsg.value = "最多选3个话题"
                return
            }
            current.add(topic.id)
        }
        _selectedTopicIds.value = current
    }

    fun clearToast() {
        _toastMsg.value = null
    }

    fun resetPublishSuccess() {
        _publishSuccess.value = false
    }

    // ==================== API 调用 ====================

    /** 获取 OSS Policy（带日志，方便调试） */
    private fun fetchOssPolicy() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.getOssPolicy()
                // Both 0 and 200 count as success, and data must also be present. Failures are
                // only logged and leave ossPolicy null.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    ossPolicy = response.data
                    println("[Publish] OSS Policy 获取成功: ${response.data.url}")
                } else {
                    println("[Publish] OSS Policy 接口返回失败: code=${response.code}, msg=${response.msg}")
                }
            } catch (e: Exception) {
                println("[Publish] OSS Policy 获取异常: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /** 获取二级话题列表 */
    private fun fetchTopicList() {
        viewModelScope.launch {
            try {
                val params = mapOf("status" to "1")
                val response = RetrofitClient.api.queryTopicTypesTwos(params)
                // On failure the previous list is kept, which is empty on the first load.
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    _topicList.value = response.data
                }
            } catch (e: Exception) {
                println("[Publish] 话题列表获取失败: ${e.message}")
            }
        }
    }

    // ==================== 发布逻辑 ====================

    /** 从 StorageManager 获取用户ID和UID */
    private fun getUserInfo(): Pair<String, String> {
        val user = StorageManager.getUserInfo()
        // Falls back to uid when id is null or blank. For example, id="" and uid="u1" give
        // ("u1","u1"); with no stored user both are "".
        val idValue = user?.id?.takeIf { it.isNotBlank() } ?: user?.uid ?: ""
        val uidValue = user?.uid ?: ""
        return Pair(idValue, uidValue)
    }

    /**
     * 主提交方法 —— 处理三种发布场景：
     * 1. 图片+文字  → OSS上传图片 → fileUploadPic获取worksId → submitNotes(workType=1)
     * 2. 视频+文字  → OSS上传视频 → fileUploadVideo获取worksId → submitNotes(workType=2, topicType)
     * 3. 纯文字     → 直接submitNotes(workType=4)
     */
    fun submit() {
        // 0. 检查参数
        val policy = ossPolicy
        if (policy == null) {
            // 再尝试拉一次
            fetchOssPolicy()
            _toastMsg.value = "正在初始化上传服务，请稍后再点击发布"
            return
        }

        val images = _imageList.value
        val video = _videoItem.value
        // The trimmed text is used both for the emptiness check and as the text that is posted, so
        // whitespace-only text counts as empty.
        val content = _content.value.trim()
        val topicIds = _selectedTopicIds.value

        if (images.isEmpty() && video == null && content.isEmpty()) {
            _toastMsg.value = "请输入内容或选择媒体"
            return
        }

        // 视频场景需要至少选择一个话题
        if (video != null && topicIds.isEmpty()) {
            _toastMsg.value = "发布视频请至少选择一个话题"
            return
        }

        val (userId, userUid) = getUserInfo()

        // Set before launching. On failure the finally block resets it; on success submitToServer
        // resets it after its delay.
        _isUploading.value = true
        _uploadProgress.value = 0

        viewModelScope.launch {
            var success = false
            try {
                // Branches are tested in order. With no media the post is text-only, otherwise
                // images win, and the video branch is reached only with no images.
                success = when {
                    // ========== 场景1: 纯文字 ==========
                    images.isEmpty() && video == null -> {
                        _uploadProgress.value = 50
                        println("[Publish] 纯文字模式，直接提交")
                        submitToServer(userId, userUid, 4, content, "", emptyList(), null, emptySet())
                    }

                    // ========== 场景2: 图片+文字 ==========
                    images.isNotEmpty() -> {
                        _uploadProgress.value = 10
                        println("[Publish] 图片模式，开始上传 ${images.size} 张图片")
                        val localPaths = images.map { it.localPath }
                        // Progress moves 10 → 70 → 85 → 100 on this path. An empty key list is
                        // treated as total upload failure.
                        val ossKeys = OssUploadHelper.uploadImages(policy, localPaths)
                        println("[Publish] 图片 OSS 上传完成， keys: $ossKeys")

                        if (ossKeys.isEmpty()) {
                            _toastMsg.value = "图片上传失败，请重试"
                            // Returning leaves success false, so the finally block resets
                            // isUploading; the progress bar keeps its last value until the next
                            // submit.
                            return@launch
                        }
                        _uploadProgress.value = 70

                        // OSS 上传完成 → fileUploadPic 获取 worksId
                        val picValues = ossKeys.map { PicValueItem(it, 1, "", "") }
                        println("[Publish] 调用 fileUploadPic，picValue=$picValues")
                        val uploadResp = RetrofitClient.api.fileUploadPic(
                            FileUploadPicRequest(userId, picValues, "2", "")
                        )
                        println("[Publish] fileUploadPic 返回 code=${uploadResp.code}, worksId=${uploadResp.worksId}")
                        // The server's msg is shown when it is not blank; otherwise a fixed
                        // fallback is used.
                        if (uploadResp.code != 0 && uploadResp.code != 200) {
                            _toastMsg.value = uploadResp.msg?.takeIf { it.isNotBlank() } ?: "图片保存失败"
                            return@launch
                        }
                        // A missing worksId is sent as an empty string rather than stopping the
                        // post.
                        val worksId = uploadResp.worksId ?: ""
                        _uploadProgress.value = 85

                        // 提交笔记
                        submitToServer(userId, userUid, 1, content, worksId, ossKeys, null, emptySet())
                    }

                    // ========== 场景3: 视频+文字 ==========
                    video != null -> {
                        // The key is generated once so the same value goes to the OSS upload, to
                        // fileUploadVideo and to submitNotes as videoUrl.
                        val videoKey = OssUploadHelper.generateOssKey(video.localPath)
                        println("[Publish] 视频模式，开始上传视频 key=$videoKey")
                        // The upload callback writes progress directly; afterwards the value is
                        // forced to 90 and then 95.
                        val uploaded = OssUploadHelper.uploadFile(policy, video.localPath, videoKey) { progress ->
                            _uploadProgress.value = progress
                        }
                        println("[Publish] 视频 OSS 上传结果: $uploaded")
                        if (!uploaded) {
                            _toastMsg.value = "视频上传失败，请重试"
                            return@launch
                        }
                        _uploadProgress.value = 90

                        // OSS 上传完成 → fileUploadVideo 获取 worksId
                        println("[Publish] 调用 fileUploadVideo 获取视频 worksId")
                        val uploadResp = RetrofitClient.api.fileUploadVideo(
                            FileUploadVideoRequest(userId, emptyList(), "2", videoKey)
                        )
                        println("[Publish] fileUploadVideo 返回 code=${uploadResp.code}, worksId=${uploadResp.worksId}")
                        if (uploadResp.code != 0 && uploadResp.code != 200) {
                            _toastMsg.value = uploadResp.msg?.takeIf { it.isNotBlank() } ?: "视频保存失败"
                            return@launch
                        }
                        val worksId = uploadResp.worksId ?: ""
                        _uploadProgress.value = 95

                        // 提交笔记 workType=2，带上 videoUrl 和 topicType
                        submitToServer(userId, userUid, 2, content, worksId, emptyList(), videoKey, topicIds)
                    }

                    else -> false
                }
            } catch (e: Exception) {
                // Catches failures from any upload or network call in the branches above; the
                // message text is appended to the toast and success stays false.
                println("[Publish] 提交异常: ${e.message}")
                e.printStackTrace()
                _toastMsg.value = "发布失败：${e.message}"
            } finally {
                // 未发布成功时统一复位上传状态
                if (!success) {
                    _isUploading.value = false
                }
            }
        }
    }

    /**
     * 最终提交到 submitNotes 接口
     * - workType: 1=图片, 2=视频, 4=纯文字
     * - videoUrl: 仅视频场景传 OSS key
     * - topicType: 仅视频场景传，格式 "'1','2','3'"
     * 返回是否发布成功
     */
    private suspend fun submitToServer(
        userId: String,
        userUid: String,
        workType: Int,
        text: String,
        worksId: String,
        picUrls: List<String>,
        videoUrl: String?,
        topicIds: Set<String>
    ): Boolean {
        // Quotes each id and joins them with commas: {"1","2"} becomes "'1','2'". An empty set
        // gives "", so the topicType key is left out.
        val topicTypeStr = topicIds.joinToString(",") { "'$it'" }
        // These six keys are always sent; workType stays an Int while the other values are
        // strings.
        val params = mutableMapOf<String, Any>(
            "userId" to userId,
            "userUid" to userUid,
            "worksId" to worksId,
            "text" to text,
            "workType" to workType,
            "type" to "1"
        )
        if (picUrls.isNotEmpty()) {
            // Keys are joined with commas; for example, ["a.jpg","b.jpg"] becomes "a.jpg,b.jpg".
            params["picUrl"] = picUrls.joinToString(",")
        }
        if (videoUrl != null) {
            params["videoUrl"] = videoUrl
        }
        if (topicTypeStr.isNotEmpty()) {
            params["topicType"] = topicTypeStr
        }

        println("[Publish] ======= submitToServer 开始 =======")
        println("[Publish] workType=$workType, userId=$userId, userUid=$userUid, worksId=$worksId")
        println("[Publish] text=$text, videoUrl=$videoUrl, picUrls=$picUrls, topicType=$topicTypeStr")
        println("[Publish] 完整 params=$params")

        val response = RetrofitClient.api.submitNotes(params)
        println("[Publish] submitNotes 返回 code=${response.code}, msg=${response.msg}, data=${response.data}")

        // Success uses the same 0-or-200 rule as the other calls.
        if (response.code == 0 || response.code == 200) {
            _uploadProgress.value = 100
            _toastMsg.value = "发布成功"

            try {
                // Any exception here is only logged and does not change the true result.
                RetrofitClient.api.queryGoldDoTasks(mapOf("taskId" to "9"))
            } catch (e: Exception) {
                println("[Publish] 埋点接口异常: ${e.message}")
            }

            // 重置状态
            _content.value = ""
            _imageList.value = emptyList()
            _videoItem.value = null
            _selectedTopicIds.value = emptySet()

            // 延迟后标记发布成功
            delay(1000)
            _isUploading.value = false
            _uploadProgress.value = 0
            _publishSuccess.value = true
            return true
        } else {
            val msg = response.msg?.takeIf { it.isNotBlank() } ?: "发布失败，请重试"
            // Returns false without touching isUploading; submit's finally block resets it.
            _toastMsg.value = msg
            // 不在这里设置 _isUploading = false，让调用方统一处理
            return false
        }
    }
}
