/*
 * Suspends while `WxShareHelper.shareToMiniProgram` runs with the given `Context`.
 */
package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

suspend fun shareVideoToMiniProgram(context: Context) {
    WxShareHelper.shareToMiniProgram(context)
}
