/*
 * Starts the app: it stores the application context, and only once privacy consent is stored does
 * it register with the WeChat open SDK and start the ad SDK. When the ad SDK reports success, it
 * marks itself ready and preloads the interstitial and rewarded ads. On failure it only logs.
 */
package com.example.myapplication2

import android.app.Application
import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.example.myapplication2.ad.InterstitialAdManager
import com.example.myapplication2.ad.RewardAdManager
import com.example.myapplication2.network.StorageManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyApplication : Application() {

    companion object {
        /**
         * Assigned first thing in onCreate. StorageManager's preferences read it, so using it
         * earlier throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set

        // The app's WeChat open-platform AppID (login and sharing).
        const val WX_APP_ID = "YOUR_WECHAT_APP_ID"

        // The ad SDK's app id and the app's ad slots.
        const val AD_APP_ID = "ad_app_id"
        const val AD_CODE_SPLASH = "splash_code"
        const val AD_CODE_INTERSTITIAL = "interstitial_code"
        const val AD_CODE_REWARD = "reward_code"

        @Volatile
        private var sdkReady = false

        fun isSdkReady(): Boolean = sdkReady
    }

    override fun onCreate() {
        super.onCreate()
        // This must run before the consent check, because that check reads SharedPreferences
        // through appContext.
        appContext = applicationContext
        // Nothing starts before the user has agreed to the privacy policy.
        if (StorageManager.isPrivacyAgreed()) initSdkAfterPrivacyAgreed()
    }

    fun initSdkAfterPrivacyAgreed() {
        WXAPIFactory.createWXAPI(this, WX_APP_ID, true).registerApp(WX_APP_ID)
        // init must run before start, which is given the success and failure callbacks.
        TTAdSdk.init(this, TTAdConfig.Builder().appId(AD_APP_ID).appName(getString(R.string.app_name)).build())
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                sdkReady = true
                InterstitialAdManager.load()
                RewardAdManager.load()
            }

            override fun fail(code: Int, msg: String?) {
                Log.e("MyApplication", "广告SDK启动失败 code=$code msg=$msg")
            }
        })
    }
}
