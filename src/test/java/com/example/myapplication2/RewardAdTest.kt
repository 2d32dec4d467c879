package com.example.myapplication2

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.ad.RewardAdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardAdTest {
    @Test
    fun shownAdRewardsThenCloses() {
        freshApp()
        ApplicationProvider.getApplicationContext<MyApplication>().initSdkAfterPrivacyAgreed()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            idleFor(1000)
            val events = mutableListOf<String>()
            scenario.onActivity {
                RewardAdManager.show(it, onRewarded = { events += "rewarded" }, onFailed = { events += "failed" }, onClosed = { events += "closed" })
            }
            idleFor(1000)
            assertEquals(listOf("rewarded", "closed"), events)
        }
    }
}

/** Its own class (and JVM): the ad SDK never starts here. */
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
            idleFor(1500)
            assertEquals(emptyList<String>(), events)
            idleFor(600)
            assertEquals(listOf("failed"), events)
        }
    }
}
