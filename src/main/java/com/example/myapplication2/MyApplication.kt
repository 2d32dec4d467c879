package com.example.myapplication2

import android.app.Application
import android.content.Context
import com.example.myapplication2.network.StorageManager

class MyApplication : Application() {

    companion object {
        lateinit var appContext: Context
            private set

        const val AD_CODE_SPLASH = "splash_code"
        const val AD_CODE_INTERSTITIAL = "interstitial_code"
        const val AD_CODE_REWARD = "reward_code"

        @Volatile
        private var sdkReady = false

        fun isSdkReady(): Boolean = sdkReady
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // Nothing starts before the user has agreed to the privacy policy.
        if (StorageManager.isPrivacyAgreed()) initSdkAfterPrivacyAgreed()
    }

    fun initSdkAfterPrivacyAgreed() {
        sdkReady = true
    }
}
