/*
 * Shares the home page to WeChat as a mini-program card. shareToMiniProgram reads the stored uid
 * to build the mini-program path and downloads the cover on the IO dispatcher. It then wraps a
 * mini-program object in a media message and a send request, and sends it only if WeChat is
 * installed.
 */
package com.example.myapplication2.network

import com.example.myapplication2.MyApplication
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 微信小程序分享助手
 * 用于将首页分享到微信小程序，携带 uid 参数
 */
object WxShareHelper {

    private const val TAG = "WxShareHelper"

    // 微信 AppID
    private const val WX_APP_ID = MyApplication.WX_APP_ID

    // 小程序原始 ID
    private const val MINI_PROGRAM_USERNAME = "YOUR_MINI_PROGRAM_ID"

    // 小程序封面图
    private const val SHARE_IMAGE_URL = "https://static.example/buy/sy_share.png"

    // 小程序路径前缀，uid 拼接在此之后
    private const val MINI_PATH_PREFIX = "pages/index/index?shareId="

    // 分享标题
    private const val SHARE_TITLE = "3亿人的退休生活，都在示例社区！"

    /**
     * 分享首页到微信小程序，携带当前用户 uid
     */
    suspend fun shareToMiniProgram(context: Context) {
        val uid = StorageManager.getUserInfo()?.uid ?: ""
        // A missing user and an empty uid both end up as an empty string, which is only logged and
        // does not stop the share.
        if (uid.isEmpty()) {
            Log.w(TAG, "用户未登录，uid 为空，无法携带 shareId 分享")
        }
        // Without a uid the shareId query is dropped entirely; with uid 42 the path becomes
        // pages/index/index?shareId=42.
        val path = if (uid.isNotEmpty()) "$MINI_PATH_PREFIX$uid" else "pages/index/index"

        // 挂起下载图片，保证压缩完成后再发请求
        val bitmap = withContext(Dispatchers.IO) {
            try {
                val raw = URL(SHARE_IMAGE_URL).openStream().use { BitmapFactory.decodeStream(it) }
                compressToLimit(raw, 32)
            } catch (e: Exception) {
                Log.e(TAG, "封面图下载失败: ${e.message}")
                null
            }
        }

        val miniProgramObj = WXMiniProgramObject().apply {
            webpageUrl = "https://share.example"
            miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            userName = MINI_PROGRAM_USERNAME
            this.path = path
        }

        val message = WXMediaMessage(miniProgramObj).apply {
            title = SHARE_TITLE
            description = ""
            if (bitmap != null) setThumbImage(bitmap)
        }

        val req = SendMessageToWX.Req().apply {
            // The millisecond timestamp keeps transaction strings distinct between requests made
            // in different milliseconds.
            transaction = "miniProgram_${System.currentTimeMillis()}"
            this.message = message
            // WXSceneSession sends the card to a chat conversation.
            scene = SendMessageToWX.Req.WXSceneSession
        }

        val api = WXAPIFactory.createWXAPI(context, WX_APP_ID, false)
        // This check runs after the image download, so the download happens even when the share is
        // then abandoned.
        if (!api.isWXAppInstalled) {
            Log.w(TAG, "微信未安装，无法分享")
            return
        }
        // The boolean from sendReq is only logged; the caller gets no result.
        val result = api.sendReq(req)
        Log.d(TAG, "分享请求结果: $result, path=$path")
    }

    /**
     * 逐级降低 JPEG 质量试压缩，直到不超过 maxSizeKb KB 或质量降到 10，返回原 bitmap
     */
    private fun compressToLimit(bitmap: Bitmap, maxSizeKb: Int): Bitmap {
        val out = ByteArrayOutputStream()
        var quality = 90
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // The loop stops once the encoded size is at most maxSizeKb*1024 bytes (32768 for 32) or
        // quality reaches 10, so it encodes at most nine times, at 90 down to 10.
        while (out.toByteArray().size > maxSizeKb * 1024 && quality > 10) {
            out.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        return bitmap
    }
}
