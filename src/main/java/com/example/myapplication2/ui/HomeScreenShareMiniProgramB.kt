package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

/**
 * Same as variant A; callers must already be inside a coroutine.
 */
suspend fun shareHomeMiniProgramB(context: Context) {
    WxShareHelper.shareToMiniProgram(context)
}
