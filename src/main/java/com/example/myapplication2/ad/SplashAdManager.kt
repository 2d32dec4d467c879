/*
 * Loads a splash ad through the ad SDK, shows it in the given container and calls onFinish when
 * the ad flow ends. load builds an ad slot from the app's splash code id and hands the SDK a
 * listener that picks the outcome. A load failure, a render failure, an activity that is finishing
 * or destroyed, and the ad's close all route to onFinish, so the caller can move on in every case.
 * On success, a second listener is attached to the ad before showSplashView, so the close callback
 * is already in place when the ad appears.
 */
package com.example.myapplication2.ad

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.example.myapplication2.MyApplication

/**
 * 开屏广告：加载 + 展示，关闭/失败时调用 onFinish
 */
object SplashAdManager {

    private const val TAG = "SplashAdManager"

    fun load(activity: Activity, container: ViewGroup, onFinish: () -> Unit) {
        // The final 3000 argument is the load timeout passed to the SDK.
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(
            AdSlot.Builder()
                .setCodeId(MyApplication.AD_CODE_SPLASH)
                .build(),
            object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(ad: CSJSplashAd) {
                    // If the screen is going away by the time the ad arrives, the ad is not shown,
                    // but onFinish still runs so the flow does not stall.
                    if (activity.isFinishing || activity.isDestroyed) {
                        onFinish()
                        return
                    }
                    Log.d(TAG, "加载成功")
                    ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                        override fun onSplashAdShow(ad: CSJSplashAd) {
                            Log.d(TAG, "开屏广告展示")
                        }

                        override fun onSplashAdClick(ad: CSJSplashAd) {
                            Log.d(TAG, "开屏广告点击")
                        }

                        // After a successful show, this is the only callback that ends the flow;
                        // closeType is only logged.
                        override fun onSplashAdClose(ad: CSJSplashAd, closeType: Int) {
                            Log.d(TAG, "开屏广告关闭 closeType=$closeType")
                            onFinish()
                        }
                    })
                    ad.showSplashView(container)
                }

                override fun onSplashLoadFail(err: CSJAdError) {
                    Log.e(TAG, "加载失败 code=${err.code} msg=${err.msg}")
                    onFinish()
                }

                // Only logs; showing the ad is started in onSplashLoadSuccess.
                override fun onSplashRenderSuccess(ad: CSJSplashAd) {
                    Log.d(TAG, "渲染成功")
                }

                // A render failure ends the flow just like a load failure.
                override fun onSplashRenderFail(ad: CSJSplashAd, err: CSJAdError) {
                    Log.e(TAG, "渲染失败 code=${err.code} msg=${err.msg}")
                    onFinish()
                }
            },
            3000
        )
    }
}
