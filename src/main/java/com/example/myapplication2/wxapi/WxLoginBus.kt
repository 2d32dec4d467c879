/*
 * Holds a single listener, and post calls it at once on the caller's thread; a result posted while
 * none is registered is dropped.
 */
package com.example.myapplication2.wxapi

/**
 * Carries WeChat's login answer from WXEntryActivity to the login screen that is showing; a new
 * registration replaces the old one.
 */
object WxLoginBus {
    private var listener: ((WxLoginResult) -> Unit)? = null

    fun register(listener: (WxLoginResult) -> Unit) {
        this.listener = listener
    }

    fun post(result: WxLoginResult) {
        listener?.invoke(result)
    }
}
