/*
 * Robolectric tests of the 福利 page: daily sign-in with a task claim, a rewarded-ad round, and
 * exchanging gold for cash and then withdrawing it. Each test starts from the seed with freshApp
 * and the login flow, then taps through the screens. It checks both the shown text and u1's wallet
 * row in the backend. The ad test must start the ad SDK first. Its loads and shows are timed on
 * the main looper, so that test waits with waitRunning, which keeps moving that clock.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class WelfareTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Taps [text] once it is scrolled into the screen. */
    private fun tap(text: String) {
        RunApp.scrollTo(rule, text)
        RunApp.tapText(rule, text)
    }
    /**
     * Both helpers read u1's wallet row. They fail with a NullPointerException if the seed has no
     * wallet for u1.
     */
    private fun gold(backend: Backend) = backend.find("wallets", "uid", "u1")!!.get("gold").asInt
    private fun cash(backend: Backend) = backend.find("wallets", "uid", "u1")!!.get("cash").asInt

    /** Waits for [text] while the main looper's clock runs (ads and delays are timed on it). */
    private fun waitRunning(text: String) = rule.waitUntil(8000) {
        idleFor(100)
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signInOnceThenRefusedAndTaskClaimed() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            tap("福利")
            rule.waitForText("3000")
            // Seeded: two days signed this week, so today is day 3 (3500 gold).
            tap("立即签到")
            tap("签到")
            // The 3000 seeded gold plus the day-3 award of 3500 gives 6500.
            rule.waitForText("6500")
            tap("好的")
            tap("已签到")
            rule.waitForText("今日已签到")
            rule.onNode(hasText("今日签到可得", substring = true)).assertDoesNotExist()
            assertEquals(6500, gold(backend))
            // 点赞作品 is done its 9 times in the seed: its 594 gold is claimed once.
            tap("领取")
            // The 6500 after signing plus the claimed 594 gives 7094.
            rule.waitForText("7094")
            rule.waitForText("已完成")
            assertEquals(7094, gold(backend))
        }
    }

    @Test
    fun rewardedAdRoundAddsItsAwardAndOffersToContinue() {
        val backend = freshApp()
        // Ad loads fail until the SDK has started, so this runs before the welfare page asks for
        // an ad.
        ApplicationProvider.getApplicationContext<MyApplication>().initSdkAfterPrivacyAgreed()
        rule.launchLoggedIn().use {
            tap("福利")
            waitRunning("100+50")
            tap("去领取")
            // The round's first ad pays 100+50; the next one would pay 60.
            waitRunning("继续观看")
            rule.waitForText("恭喜获得150金币")
            // The 3000 seeded gold plus the 150 from this ad gives 3150.
            rule.waitForText("3150")
            assertEquals(3150, gold(backend))
            // Stopping ends the round: the next round's award shows.
            tap("不看了")
            waitRunning("200+60")
            assertEquals(1, backend.find("wallets", "uid", "u1")!!.get("gapTimes").asInt)
        }
    }

    @Test
    fun exchangeWithdrawAndRecords() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            tap("福利")
            rule.waitForText("3000")
            tap("去提现")
            rule.waitForText("我的收益")
            rule.waitForText("3000")
            // 3000 gold become 0.30 yuan.
            tap("兑换现金")
            tap("确定")
            rule.waitForText("现金兑换成功")
            // The expected 0.50 is the seeded cash plus the 0.30 just exchanged.
            rule.waitForText("0.50")
            assertEquals(0, gold(backend))
            tap("兑换现金")
            // Gold is now 0, so a second exchange shows the minimum amount instead of a
            // confirmation.
            rule.waitForText("最低兑换金币数330")
            // The first withdrawal's 0.10 option is selected; the real name is the nickname.
            tap("立即提现")
            tap("确定")
            rule.waitForText("提现申请已提交")
            rule.waitForText("0.40")
            // Cash is stored in hundredths of a yuan: 0.50 less the 0.10 withdrawal leaves 40.
            assertEquals(40, cash(backend))
            tap("现金明细")
            rule.waitForText("-0.10")
            rule.waitForText("+0.30")
            tap("金币")
            rule.waitForText("-3000")
        }
    }
}
