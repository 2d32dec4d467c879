/*
 * Suspends while WxShareHelper.shareToMiniProgram runs with the given context; nothing else
 * happens here.
 */
package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

/**
 * Same as shareVideoToMiniProgram; callers must already be inside a coroutine.
 */
suspend fun shareHomeMiniProgram(context: Context) {
    WxShareHelper.shareToMiniProgram(context)
}
