/*
 * Drives the 短剧 tab through the Compose test rule against the backend that freshApp returns, and
 * checks likes, comments and episode switching by reading the backend's tables. It also checks
 * HomeViewModel's drama comment loading directly.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.ui.HomeViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class DramaTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Copies a table's rows into a list under the backend's lock, so the waits below read a
     * snapshot rather than the live array.
     */
    private fun Backend.rows(table: String) = synchronized(this) { table(table).map { it as JsonObject } }

    @Test
    fun dramaTabListsDramasAndLikesAndCommentsGoToTheDramaEndpoints() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("短剧").performClick()
            rule.waitForText("幸福晚年 第1集 退休第一天")
            rule.onNodeWithContentDescription("Like").performClick()
            rule.waitUntil(5000) { backend.rows("shortDramaLikes").any { it["uid"].asString == "u1" && it["videoId"].asString == "301" } }
            rule.onNodeWithContentDescription("Like").performClick()
            // The second tap undoes the like, and the wait passes only once the table is
            // completely empty.
            rule.waitUntil(5000) { backend.rows("shortDramaLikes").isEmpty() }
            rule.onNodeWithContentDescription("Comment").performClick()
            rule.waitForText("0条评论")
            rule.onNodeWithText("快点发表评论，结交更多新朋友哟！").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("演得真好")
            rule.onNodeWithText("发送").performClick()
            rule.waitForText("1条评论")
            rule.waitForText("演得真好")
            // single() fails unless exactly one drama comment row exists, and that row must belong
            // to drama 301.
            assertEquals("301", backend.rows("shortDramaComments").single()["videoId"].asString)
            // The video comment table keeps its one row, so the drama comment was not written
            // there.
            assertEquals(1, backend.rows("shortVideoComments").size)
        }
    }

    @Test
    fun dramaCollectionOpensLikesAndSwitchesToAnEpisodeUnlockedByRewardedAd() {
        val backend = freshApp()
        // Called before launching, so the rewarded-ad unlock below runs with the SDK initialised.
        ApplicationProvider.getApplicationContext<MyApplication>().initSdkAfterPrivacyAgreed()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("短剧").performClick()
            rule.waitForText("点击查看选集《幸福晚年》")
            rule.onNodeWithText("点击查看选集《幸福晚年》").performClick()
            // Two matches are needed because the collection header and the playing page both show
            // the episode title.
            rule.waitUntil(5000) { rule.onAllNodes(hasText("幸福晚年 第1集 退休第一天")).fetchSemanticsNodes().size == 2 }
            rule.onNodeWithContentDescription("点赞").performClick()
            rule.waitUntil(5000) { backend.rows("shortDramaLikes").any { it["videoId"].asString == "301" } }
            rule.onNodeWithText("点击查看选集《幸福晚年》").performClick()
            rule.onNodeWithText("幸福晚年 第3集 重逢").performClick()
            // idleFor inside the wait advances the looper so the rewarded ad can finish; the
            // switch counts as done once episode 3's title shows twice.
            rule.waitUntil(10000) { idleFor(200); rule.onAllNodes(hasText("幸福晚年 第3集 重逢")).fetchSemanticsNodes().size == 2 }
        }
    }

    /** A drama's comments replace a page still loading for the drama before. */
    @Test
    fun commentsAreTheShownDramas() {
        val backend = freshApp()
        backend.signIn()
        backend.addRow("shortDramaComments", "id" to "1", "videoId" to "301", "uid" to "u2", "content" to "真感人", "time" to "2026-12-06 09:00:00")
        backend.addRow("shortDramaComments", "id" to "2", "videoId" to "302", "uid" to "u2", "content" to "想上老年大学", "time" to "2026-12-06 09:10:00")
        val model = HomeViewModel()
        model.loadDramaComments("301")
        model.loadDramaComments("302")
        // Both replies run here, and only 302's comment may remain, whichever order the replies
        // land in.
        letRepliesArrive()
        assertEquals(listOf("想上老年大学"), model.dramaCommentList.value.map { it.content })
    }
}
