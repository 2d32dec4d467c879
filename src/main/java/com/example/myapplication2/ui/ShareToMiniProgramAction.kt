/*
 * Suspending wrapper delegating mini-program sharing for the given context to WxShareHelper.
 */
package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

private suspend fun shareToMiniProgramAction(context: Context) {
    WxShareHelper.shareToMiniProgram(context)
}
