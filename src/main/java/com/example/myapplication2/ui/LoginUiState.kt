/*
 * The login screen's states: idle, loading, success with a token, an error message, or a reset
 * key.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.UserInfoModel

sealed class LoginUiState {
    object Idle : LoginUiState()
    object Loading : LoginUiState()
    data class Success(val token: String, val userInfo: UserInfoModel?) : LoginUiState()
    data class Error(val msg: String) : LoginUiState()
    data class NeedReset(val resetKey: String) : LoginUiState()
}
