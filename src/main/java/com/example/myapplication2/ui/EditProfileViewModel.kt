/*
 * Holds the edit-profile screen's state in a single StateFlow and keeps it in step with the
 * server. init resolves the user id from stored info, then starts the profile load and the
 * upload-policy load as two independent coroutines. Each save method writes its value into state
 * first, sends the change tagged with the user id, and reloads the profile on success; on failure
 * it only sets a toast. Avatar changes need the upload policy: the image is uploaded, its URL
 * saved as the header, and the stored user info is updated too. A toast stays in state until
 * clearToast empties it.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.myapplication2.network.OssPolicyData
import com.example.myapplication2.network.OssUploadHelper
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EditProfileViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    /**
     * Empty until init runs, so requests made before init carry an empty id.
     */
    private var userId: String = ""
    private var ossPolicy: OssPolicyData? = null

    fun init() {
        val info = StorageManager.getUserInfo()
        // A non-blank id wins; otherwise uid is used even if blank. For example, id "" and uid
        // "42" give "42", and no stored info gives "".
        userId = info?.id?.takeIf { it.isNotBlank() }
            ?: info?.uid ?: ""
        // Both requests start at once and neither waits for the other.
        fetchProfile()
        fetchOssPolicy()
    }

    private fun fetchOssPolicy() {
        viewModelScope.launch {
            try {
                val result = RetrofitClient.api.getOssPolicy()
                // Any other result leaves ossPolicy null, so uploadAvatar will ask for it again.
                if ((result.code == 0 || result.code == 200) && result.data != null) {
                    ossPolicy = result.data
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun fetchProfile() {
        // Set before launching so loading shows at once; every branch below clears it.
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            try {
                val result = RetrofitClient.api.getMyProfile(userId)
                if ((result.code == 0 || result.code == 200) && result.wxInfo != null) {
                    val w = result.wxInfo
                    // A gender of "0" or blank is stored as "", the same as a missing gender.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        // 防止意外的 null 传入（Kotlin 强制类型检查）
                        header = w.header ?: "",
                        nickName = w.nickName ?: "",
                        introduction = w.introduction ?: "",
                        like = w.like ?: "",
                        gender = w.gender?.takeIf { it.isNotBlank() && it != "0" } ?: "",
                        birth = w.birth ?: "",
                        province = w.province ?: "",
                        city = w.city ?: "",
                        district = w.district ?: "",
                        mobile = w.mobile ?: "",
                        zodiac = w.zodiac ?: "",
                        realProvince = w.realProvince ?: "",
                        realCity = w.realCity ?: "",
                        realArea = w.realArea ?: ""
                    )
                } else {
                    // A failed result keeps the fields already shown and only ends loading.
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    private fun saveField(params: Map<String, Any>) {
        viewModelScope.launch {
            try {
                val body = params.toMutableMap()
                // Set after copying, so it replaces any "id" the caller put in params.
                body["id"] = userId
                val result = RetrofitClient.api.editUserInfos(body)
                if (result.code == 0 || result.code == 200) {
                    // Reloading replaces the value written before the request with what the server
                    // holds.
                    fetchProfile()
                } else {
                    // The value written before the request stays in state; only the toast reports
                    // the failure.
                    _uiState.value = _uiState.value.copy(toastMessage = result.msg ?: "保存失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(toastMessage = "网络异常，请稍后重试")
            }
        }
    }

    fun saveGender(gender: String) {
        // Shown before the request finishes; saveField confirms or reports it.
        _uiState.value = _uiState.value.copy(gender = gender)
        saveField(mapOf("gender" to gender))
    }

    fun saveBirth(birth: String) {
        _uiState.value = _uiState.value.copy(birth = birth)
        saveField(mapOf("birth" to birth))
    }

    fun saveZodiac(zodiac: String) {
        _uiState.value = _uiState.value.copy(zodiac = zodiac)
        saveField(mapOf("zodiac" to zodiac))
    }

    fun saveAddress(province: String, city: String, district: String) {
        _uiState.value = _uiState.value.copy(province = province, city = city, district = district)
        saveField(mapOf("province" to province, "city" to city, "district" to district))
    }

    /**
     * Same pattern as saveAddress but under the realProvince, realCity and realArea keys.
     */
    fun saveHometown(province: String, city: String, area: String) {
        _uiState.value = _uiState.value.copy(realProvince = province, realCity = city, realArea = area)
        saveField(mapOf("realProvince" to province, "realCity" to city, "realArea" to area))
    }

    fun uploadAvatar(localPath: String) {
        val policy = ossPolicy
        if (policy == null) {
            // The upload is not queued, so the user must pick the image again once the policy has
            // arrived.
            _uiState.value = _uiState.value.copy(toastMessage = "正在初始化，请稍后重试")
            fetchOssPolicy()
            return
        }
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            try {
                val urls = OssUploadHelper.uploadImages(policy, listOf(localPath))
                // An empty result list counts as a failed upload.
                if (urls.isEmpty()) {
                    _uiState.value = _uiState.value.copy(isLoading = false, toastMessage = "头像上传失败")
                    return@launch
                }
                // Only one path was sent, so the first URL is the avatar.
                val avatarUrl = urls.first()
                val result = RetrofitClient.api.editUserInfos(mapOf("id" to userId, "header" to avatarUrl))
                if (result.code == 0 || result.code == 200) {
                    // Only updated if stored user info exists, so later readers of it see the new
                    // header.
                    StorageManager.getUserInfo()?.also { u ->
                        StorageManager.saveUserInfo(u.copy(header = avatarUrl))
                    }
                    // isLoading stays true here; fetchProfile clears it when it finishes.
                    _uiState.value = _uiState.value.copy(toastMessage = "头像修改成功")
                    fetchProfile()
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false, toastMessage = result.msg ?: "保存失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = _uiState.value.copy(isLoading = false, toastMessage = "网络异常，请稍后重试")
            }
        }
    }

    fun clearToast() {
        // An empty message means no toast is pending.
        _uiState.value = _uiState.value.copy(toastMessage = "")
    }
}
