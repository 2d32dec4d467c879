/*
 * Keeps at most one full-screen video ad loaded and shows it when asked, then loads the next one
 * after each close. load() asks the ad SDK for an ad and stores it in interstitialAd. show()
 * attaches a listener to the stored ad and plays it; on close it clears the field and calls load()
 * again. isLoading and interstitialAd together stop overlapping requests, and show() falls back to
 * onFailed when nothing is loaded yet.
 */
package com.example.myapplication2.ad

import android.app.Activity
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.example.myapplication2.MyApplication

object InterstitialAdManager {

    private const val TAG = "InterstitialAdManager"

    /**
     * Holds the loaded ad until it is closed; while it is non-null, load() does nothing.
     */
    private var interstitialAd: TTFullScreenVideoAd? = null
    private var isLoading = false

    fun load() {
        // Skips the request while one is in flight or an ad is already held, so at most one
        // request is pending.
        if (isLoading || interstitialAd != null) return
        isLoading = true

        TTAdSdk.getAdManager()
            .createAdNative(MyApplication.appContext)
            .loadFullScreenVideoAd(
                AdSlot.Builder()
                    .setCodeId(MyApplication.AD_CODE_INTERSTITIAL)
                    .build(),
                object : TTAdNative.FullScreenVideoAdListener {

                    override fun onError(code: Int, msg: String?) {
                        Log.e(TAG, "加载失败 code=$code msg=$msg")
                        // Only the flag is cleared and no retry is scheduled here, so the next
                        // attempt comes from a later load() or show() call.
                        isLoading = false
                    }

                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                        Log.d(TAG, "加载成功")
                        interstitialAd = ad
                        isLoading = false
                    }

                    override fun onFullScreenVideoCached() {
                        Log.d(TAG, "视频素材缓存完成")
                    }

                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                        Log.d(TAG, "视频素材缓存完成(含 ad)")
                    }
                }
            )
    }

    fun show(
        activity: Activity,
        onShowed: () -> Unit = {},
        onClosed: () -> Unit = {},
        onFailed: () -> Unit = {}
    ) {
        val ad = interstitialAd
        // With nothing loaded, the caller gets onFailed at once and a load is started for next
        // time.
        if (ad == null) {
            Log.w(TAG, "广告未就绪，触发降级")
            onFailed()
            load()
            return
        }

        ad.setFullScreenVideoAdInteractionListener(
            object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

                override fun onAdShow() {
                    Log.d(TAG, "广告展示")
                    onShowed()
                }

                override fun onAdVideoBarClick() {
                    Log.d(TAG, "广告点击")
                }

                override fun onAdClose() {
                    Log.d(TAG, "广告关闭")
                    // Cleared before load(), otherwise load() would still see the old ad and
                    // return without requesting a new one.
                    interstitialAd = null
                    onClosed()
                    load()
                }

                override fun onVideoComplete() {
                    Log.d(TAG, "视频播放完成")
                }

                override fun onSkippedVideo() {
                    Log.d(TAG, "用户跳过视频")
                }
            }
        )

        ad.showFullScreenVideoAd(activity)
    }

    fun isReady() = interstitialAd != null
}
