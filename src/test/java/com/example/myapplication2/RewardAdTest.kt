/*
 * Shows a reward ad with consent refused, so the ad SDK is never started, and checks when the
 * failure is reported.
 */
package com.example.myapplication2

import androidx.test.core.app.ActivityScenario
import com.example.myapplication2.ad.RewardAdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad SDK never starts here (no consent). */
@RunWith(RobolectricTestRunner::class)
class RewardAdWithoutSdkTest {
    @Test
    fun adThatDoesNotLoadFailsAfterItsWait() {
        freshApp(consent = false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val events = mutableListOf<String>()
            scenario.onActivity {
                RewardAdManager.show(it, onRewarded = { events += "rewarded" }, onFailed = { events += "failed" }, waitTimeoutMs = 2000)
            }
            // With a 2000 ms wait, nothing is reported at 1500 ms, and exactly one failure is
            // reported by 2100 ms; onRewarded never fires.
            idleFor(1500)
            assertEquals(emptyList<String>(), events)
            idleFor(600)
            assertEquals(listOf("failed"), events)
        }
    }
}
