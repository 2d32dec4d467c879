/*
 * Passes the given Context to WxShareHelper.shareToMiniProgram from a suspend function.
 */
package com.example.myapplication2.ui

import android.content.Context
import com.example.myapplication2.network.WxShareHelper

private suspend fun shareToMiniProgramSecond(context: Context) {
    WxShareHelper.shareToMiniProgram(context)
}
