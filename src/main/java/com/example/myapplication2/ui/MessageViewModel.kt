package com.example.myapplication2.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.IconNumData
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.launch

/** Unread counts of the 消息 tab: likes (type 1), comments (2) and fans (3). */
class MessageViewModel : ViewModel() {

    var unreadCounts by mutableStateOf(IconNumData())
        private set

    fun fetchUnreadCounts() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.iconNums()
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    unreadCounts = response.data
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Marks the type's notices read, clears its count and then runs [onDone]. */
    fun clearUnread(type: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                RetrofitClient.api.setNoticeRead(type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            unreadCounts = when (type) {
                1 -> unreadCounts.copy(unread_like = 0)
                2 -> unreadCounts.copy(unread_comment = 0)
                3 -> unreadCounts.copy(unread_fans = 0)
                else -> unreadCounts
            }
            onDone()
        }
    }
}
