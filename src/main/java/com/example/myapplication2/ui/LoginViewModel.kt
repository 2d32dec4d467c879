/*
 * Holds the login screen's state as two flows: the login result and the agreement checkbox flag.
 * Each login call sets Loading and then calls the API in viewModelScope. handleLoginResponse turns
 * the reply into NeedReset, Success or Error, and any thrown exception becomes a network Error.
 * resetState puts the result back to Idle.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.LoginResponse
import com.example.myapplication2.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // 协议勾选状态
    private val _agreed = MutableStateFlow(false)
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    fun toggleAgreed() { _agreed.value = !_agreed.value }
    fun setAgreed(value: Boolean) { _agreed.value = value }

    /**
     * 使用 code 登录
     */
    fun loginWithCode(code: String) {
        // Loading is set before the coroutine starts, so observers see it right after the call.
        _uiState.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.loginAppCodes(mapOf("code" to code))
                handleLoginResponse(response)
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = LoginUiState.Error("网络异常，请重试")
            }
        }
    }

    /**
     * 使用 openId 登录，unionId 非空时一并提交
     */
    fun loginWithOpenId(openId: String, unionId: String = "") {
        _uiState.value = LoginUiState.Loading
        viewModelScope.launch {
            try {
                val params = buildMap {
                    put("openid", openId)
                    // A blank unionId is left out, so loginWithOpenId("a") sends only openid=a.
                    if (unionId.isNotEmpty()) put("unionid", unionId)
                }
                val response = RetrofitClient.api.loginAppCodes2(params)
                handleLoginResponse(response)
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.value = LoginUiState.Error("网络异常，请重试")
            }
        }
    }

    private fun handleLoginResponse(res: LoginResponse) {
        // Order matters: code 500 with a reset key is checked first, and Success needs code 0 or
        // 200 plus a token. A 500 without a key, or a 200 without a token, falls through to Error.
        when {
            res.code == 500 && !res.resetKey.isNullOrEmpty() -> {
                _uiState.value = LoginUiState.NeedReset(res.resetKey)
            }
            (res.code == 0 || res.code == 200) && !res.token.isNullOrEmpty() -> {
                _uiState.value = LoginUiState.Success(res.token, res.userInfo)
            }
            else -> {
                // Uses the server message when present and the default text only when msg is null.
                _uiState.value = LoginUiState.Error(res.msg ?: "登录失败，请重试")
            }
        }
    }

    fun resetState() {
        _uiState.value = LoginUiState.Idle
    }
}
