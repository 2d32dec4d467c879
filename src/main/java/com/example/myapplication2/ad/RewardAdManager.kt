/*
 * Loads rewarded video ads, keeps one for up to 55 minutes, and shows it, queueing show requests
 * that arrive before an ad is ready. load() waits while the SDK is not ready and retries after
 * errors. On each result it hands the queued PendingShowRequest entries to flushPendingCallbacks,
 * which either plays the ad through doShow or calls onFailed. show() plays at once when an ad is
 * held; otherwise it queues the request, starts load(), and posts a timeout that fails the request
 * if it is still queued. Closing an ad clears it and starts the next load.
 */
package com.example.myapplication2.ad

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.example.myapplication2.MyApplication

object RewardAdManager {

    private const val TAG = "RewardAdManager"

    // 广告有效期 55分钟
    private const val AD_TTL_MS = 55 * 60 * 1000L

    /**
     * Cleared on close, and also by load() once it is older than AD_TTL_MS.
     */
    private var rewardedAd: TTRewardVideoAd? = null

    // 同一时刻只允许一个加载请求，防止并发加载
    private var isLoading = false

    // 记录广告加载完成的时间，用于判断是否过期
    private var loadedAt: Long = 0L

    // 等待广告就绪的回调队列
    private val pendingShowCallbacks = mutableListOf<PendingShowRequest>()

    // ─────────── 加载 ───────────

    fun load() {
        // A fresh ad makes load() a no-op; e.g. loaded 10 minutes ago, 600,000 < 3,300,000 ms, so
        // it returns here.
        if (rewardedAd != null && System.currentTimeMillis() - loadedAt < AD_TTL_MS) return

        // 广告过期，清空后重新加载
        if (rewardedAd != null) {
            Log.w(TAG, "广告已过期，重新加载")
            rewardedAd = null
        }

        // Checked after a stale ad is dropped, so the stale ad is discarded even while a request
        // is still running.
        if (isLoading) return

        // SDK 未就绪时暂不加载，1 秒后重试
        if (!MyApplication.isSdkReady()) {
            Log.w(TAG, "SDK 未就绪，延迟重试")
            // Retries every second with no limit until isSdkReady() returns true.
            Handler(Looper.getMainLooper()).postDelayed({ load() }, 1000L)
            return
        }

        isLoading = true
        Log.d(TAG, "开始加载广告")

        TTAdSdk.getAdManager()
            .createAdNative(MyApplication.appContext)
            .loadRewardVideoAd(
                AdSlot.Builder()
                    .setCodeId(MyApplication.AD_CODE_REWARD)
                    .build(),
                object : TTAdNative.RewardVideoAdListener {

                    override fun onError(code: Int, msg: String?) {
                        Log.e(TAG, "加载失败 code=$code msg=$msg")
                        isLoading = false
                        // Queued requests are failed now rather than kept for the retry below.
                        flushPendingCallbacks(success = false)  // 通知排队恢复的回调，让其降级
                        // 3秒后重试
                        Handler(Looper.getMainLooper()).postDelayed({ load() }, 3_000L)
                    }

                    override fun onRewardVideoCached() {
                        Log.d(TAG, "视频素材缓存完成")
                    }

                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                        Log.d(TAG, "加载成功")
                        rewardedAd = ad
                        // Starts the 55-minute window checked by load() and isReady().
                        loadedAt = System.currentTimeMillis()
                        isLoading = false
                        // 有广告排队等待，立刻恢复
                        flushPendingCallbacks(success = true)
                    }

                    override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                        Log.d(TAG, "视频素材缓存完成(含 ad)")
                    }
                }
            )
    }

    // ─────────── 恢复等待队列 ───────────

    private fun flushPendingCallbacks(success: Boolean) {
        // Timeouts are judged against the flush time, not the moment the posted block runs.
        val now = System.currentTimeMillis()
        // The list is copied and emptied at once, so requests that show() adds later wait for the
        // next flush.
        val snapshot = pendingShowCallbacks.toList()
        pendingShowCallbacks.clear()

        Handler(Looper.getMainLooper()).post {
            snapshot.forEach { request ->
                if (now > request.timeoutAt) {
                    // 超过等待时间，降级
                    Log.w(TAG, "等待超时，触发降级")
                    request.onFailed()
                } else if (success) {
                    // 广告加载成功后，用保存的 activity 展示
                    doShow(request.activity, request.onRewarded, request.onFailed, request.onClosed)
                } else {
                    request.onFailed()
                }
            }
        }
    }

    // ─────────── 展示 ───────────

    /**
     * @param waitTimeoutMs 广告未就绪时最多等待多久（毫秒），默认 8 秒
     */
    fun show(
        activity: Activity,
        onRewarded: () -> Unit = {},
        onFailed: () -> Unit = {},
        onClosed: () -> Unit = {},
        waitTimeoutMs: Long = 8_000L
    ) {
        if (rewardedAd != null) {
            doShow(activity, onRewarded, onFailed, onClosed)
            return
        }

        Log.w(TAG, "广告未就绪，进入等待队列（超时=${waitTimeoutMs}ms）")
        // 保存 activity 引用，加载成功后能重新展示
        pendingShowCallbacks.add(
            PendingShowRequest(
                activity = activity,
                onRewarded = onRewarded,
                onFailed = onFailed,
                onClosed = onClosed,
                timeoutAt = System.currentTimeMillis() + waitTimeoutMs
            )
        )
        // If a request is already running, load() returns early, so several queued requests share
        // one load.
        load()

        // 超时保险：waitTimeoutMs 后若请求仍在队列中，移除并触发降级
        Handler(Looper.getMainLooper()).postDelayed({
            // Matched by the identity of activity and onFailed. If a flush already took the
            // request, nothing is removed and onFailed is not called twice; e.g. the load succeeds
            // at 3 s, and at 8 s this finds nothing.
            val removed = pendingShowCallbacks.removeAll { it.activity === activity && it.onFailed === onFailed }
            if (removed) {
                Log.w(TAG, "等待超时，触发降级")
                onFailed()
            }
        }, waitTimeoutMs)
    }

    private fun doShow(
        activity: Activity,
        onRewarded: () -> Unit,
        onFailed: () -> Unit,
        onClosed: () -> Unit
    ) {
        val ad = rewardedAd
        // rewardedAd may have been cleared between queueing and this call, by onAdClose or by
        // load() dropping a stale ad.
        if (ad == null) {
            // 展示时广告对象已被清空，降级处理
            Log.w(TAG, "doShow 时广告对象已被清空，触发降级")
            onFailed()
            load()
            return
        }

        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {

            override fun onAdShow() {
                Log.d(TAG, "广告展示")
            }

            override fun onAdVideoBarClick() {
                Log.d(TAG, "广告点击")
            }

            override fun onAdClose() {
                Log.d(TAG, "广告关闭")
                // Cleared before load(), so load() does not return early on the closed ad.
                rewardedAd = null
                onClosed()
                load()
            }

            override fun onVideoComplete() {
                Log.d(TAG, "视频播放完成")
            }

            override fun onVideoError() {
                Log.e(TAG, "视频播放出错")
            }

            // 验证通过时发放奖励
            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?
            ) {
                Log.d(TAG, "奖励验证 verify=$rewardVerify amount=$rewardAmount name=$rewardName")
                // The reward is granted only when verification passes, and only here.
                if (rewardVerify) onRewarded()
            }

            // 仅记录日志，奖励在 onRewardVerify 中发放
            override fun onRewardArrived(
                rewardVerify: Boolean,
                rewardAmount: Int,
                extraInfo: Bundle
            ) {
                Log.d(TAG, "奖励到达 verify=$rewardVerify amount=$rewardAmount")
            }

            override fun onSkippedVideo() {
                Log.d(TAG, "用户跳过视频")
            }
        })

        ad.showRewardVideoAd(activity)
    }

    /**
     * True only when an ad exists and is younger than AD_TTL_MS.
     */
    fun isReady(): Boolean =
        rewardedAd != null && System.currentTimeMillis() - loadedAt < AD_TTL_MS

    fun isLoadingAd(): Boolean = isLoading

    /**
     * A show call waiting for a load; timeoutAt is an absolute System.currentTimeMillis() value.
     */
    private data class PendingShowRequest(
        val activity: Activity,
        val onRewarded: () -> Unit,
        val onFailed: () -> Unit,
        val onClosed: () -> Unit,
        val timeoutAt: Long
    )
}
