package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

// Shares to the WeChat mini program.
private suspend fun shareToMiniProgramFirst(context: Context) {
    // Passes the caller's context straight through; no result is checked here.
    WxShareHelper.shareToMiniProgram(context)
}
