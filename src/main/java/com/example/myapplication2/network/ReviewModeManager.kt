/*
 * Holds the review flag in a StateFlow that starts false, and refresh publishes each fetched value
 * into it. Collectors watch isReviewMode, while plain code reads isReviewModeNow.
 */
package com.example.myapplication2.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app is under app-store review (status_v2 == 1 from api/init/get_app_audit_status).
 * In review mode the feeds show only reviewed content.
 */
object ReviewModeManager {
    private val _isReviewMode = MutableStateFlow(false)
    val isReviewMode: StateFlow<Boolean> = _isReviewMode.asStateFlow()

    fun isReviewModeNow(): Boolean = _isReviewMode.value

    /** Reads the audit status; a failed call leaves the mode as it was. */
    suspend fun refresh() {
        try {
            val res = RetrofitClient.api.getAppAuditStatus(emptyMap())
            // Codes 0 and 200 both count as success. A statusV2 of 1 turns review mode on, and any
            // other value, e.g. 2 or null, turns it off.
            if (res.code == 0 || res.code == 200) _isReviewMode.value = res.statusV2 == 1
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
