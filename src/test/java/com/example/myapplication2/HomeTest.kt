/*
 * Covers the 首页 short-video feed through the UI: liking, paging by swipe, commenting, unlocking
 * episodes by rewarded ad, and sharing to a WeChat mini program. It also checks that HomeViewModel
 * does not let the previous video's reply replace a video's comments.
 */
package com.example.myapplication2

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.ui.HomeViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Takes a snapshot of a table's rows under the backend's lock.
     */
    private fun Backend.rows(table: String) = synchronized(this) { table(table).map { it as JsonObject } }

    @Test
    fun feedPagesAndLikeUnlikeChangeTheCountAndTheBackend() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.waitForText("太极入门 第1集 起势")
            rule.onNodeWithContentDescription("Like").performClick()
            // The like count text changes to 2 after the tap.
            rule.waitForText("2")
            rule.waitUntil(5000) { backend.rows("shortVideoLikes").any { it["uid"].asString == "u1" && it["videoId"].asString == "201" } }
            rule.onNodeWithContentDescription("Like").performClick()
            // none() passes only when u1 has no like left at all.
            rule.waitUntil(5000) { backend.rows("shortVideoLikes").none { it["uid"].asString == "u1" } }
            // Pages of three: the next page loads when the second-last video shows.
            for (title in listOf("野马分鬃", "白鹤亮翅", "红烧肉")) {
                // Each swipe drags from the root's vertical centre to its top.
                rule.onRoot().performTouchInput { swipeUp(startY = centerY, endY = top) }
                // Matches on a substring, because the titles carry the series and episode prefix.
                rule.waitForText(title, substring = true)
            }
        }
    }

    @Test
    fun aShortCommentIsRefusedAndAnotherIsSentCountedAndListed() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.waitForText("太极入门 第1集 起势")
            rule.onNodeWithContentDescription("Comment").performClick()
            rule.waitForText("1条评论")
            rule.waitForText("动作很标准")
            rule.onNodeWithText("快点发表评论，结交更多新朋友哟！").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("好")
            rule.onNodeWithText("发送").performClick()
            // A one-character comment is refused, so once the UI settles the table still holds
            // only the seeded row.
            rule.waitForIdle()
            assertEquals(1, backend.rows("shortVideoComments").size)
            // The field still holds 好, so typing 看 makes 好看, which is what gets sent.
            rule.onNode(hasSetTextAction()).performTextInput("看")
            rule.onNodeWithText("发送").performClick()
            rule.waitForText("2条评论")
            rule.waitForText("好看")
            // last() is the newly sent row, written under u1.
            assertEquals("u1", backend.rows("shortVideoComments").last()["uid"].asString)
        }
    }

    @Test
    fun collectionOpensAndALockedEpisodeUnlocksByRewardedAd() {
        freshApp()
        // Initialised before launch so that the rewarded ad can play.
        ApplicationProvider.getApplicationContext<MyApplication>().initSdkAfterPrivacyAgreed()
        rule.launchLoggedIn().use {
            rule.waitForText("点击查看选集《太极入门》")
            rule.onNodeWithText("点击查看选集《太极入门》").performClick()
            // The collection: its header and the page both name the episode.
            rule.waitUntil(5000) { rule.onAllNodes(hasText("太极入门 第1集 起势")).fetchSemanticsNodes().size == 2 }
            rule.onNodeWithText("点击查看选集《太极入门》").performClick()
            rule.waitForText("选集")
            // Two episodes are locked before the unlock; after episode 2 is watched, one remains.
            assertEquals(2, rule.onAllNodes(hasText("观看广告即可解锁")).fetchSemanticsNodes().size)
            rule.onNodeWithText("太极入门 第2集 野马分鬃").performClick()
            // idleFor inside the wait advances the looper through the ad, and the switch has
            // happened once the title appears twice.
            rule.waitUntil(10000) { idleFor(200); rule.onAllNodes(hasText("太极入门 第2集 野马分鬃")).fetchSemanticsNodes().size == 2 }
            rule.onNodeWithText("点击查看选集《太极入门》").performClick()
            rule.waitForText("选集")
            assertEquals(1, rule.onAllNodes(hasText("观看广告即可解锁")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun shareSendsTheMiniProgramWithTheUsersShareId() {
        freshApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        rule.launchLoggedIn().use {
            rule.waitForText("太极入门 第1集 起势")
            // Drains the activities started so far, so the next one read is the share.
            while (shadowOf(app).nextStartedActivity != null) Unit
            rule.onNodeWithText("分享").performClick()
            rule.waitUntil(10000) { shadowOf(app).peekNextStartedActivity() != null }
            // !! fails the test if the share intent has no extras.
            val extras = shadowOf(app).nextStartedActivity.extras!!
            // The SDK writes the page as "pages/index/index.html".
            assertEquals("pages/index/index.html?shareId=u1", extras.getString("_wxminiprogram_path"))
        }
    }

    /** A video's comments replace a page still loading for the video before. */
    @Test
    fun commentsAreTheShownVideos() {
        val backend = freshApp()
        backend.signIn()
        backend.addRow("shortVideoComments", "id" to "2", "videoId" to "202", "uid" to "u2", "content" to "学会了", "time" to "2026-12-06 09:00:00")
        val model = HomeViewModel()
        model.loadComments("201")
        // Two loads run in a row, and only 202's seeded comment may remain.
        model.loadComments("202")
        letRepliesArrive()
        assertEquals(listOf("学会了"), model.commentList.value.map { it.content })
    }
}
