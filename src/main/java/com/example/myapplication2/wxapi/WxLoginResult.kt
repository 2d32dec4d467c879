/*
 * Three outcomes: Success keeps the code and openId, Cancel carries nothing, and Error carries the
 * text to show.
 */
package com.example.myapplication2.wxapi

/**
 * WeChat's answer to a login request, as WXEntryActivity hands it to the login screen.
 */
sealed class WxLoginResult {
    data class Success(val code: String, val openId: String = "") : WxLoginResult()
    object Cancel : WxLoginResult()
    data class Error(val msg: String) : WxLoginResult()
}
