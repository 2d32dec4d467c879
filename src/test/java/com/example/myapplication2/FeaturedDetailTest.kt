/*
 * Exercises the featured photo and video detail screens through the UI, checking comments, likes,
 * follows and the gold-reward timer against backend rows. It then drives
 * FeaturedPhotoDetailViewModel and FeaturedVideoDetailViewModel directly to check that a comment
 * page loading for an earlier work never replaces the one shown. Backend reads take the backend's
 * lock, and the last test holds that lock to keep one fetch waiting.
 */
package com.example.myapplication2

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.ui.FeaturedPhotoDetailViewModel
import com.example.myapplication2.ui.FeaturedVideoDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend

/** The featured detail screens, reached from the 广场 tab's cards. */
@RunWith(RobolectricTestRunner::class)
class FeaturedDetailTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Counts the rows whose every given key equals the given value. A missing key reads as null
     * and never matches, and with no pairs every row counts.
     */
    private fun Backend.count(table: String, vararg pairs: Pair<String, String>) =
        synchronized(this) { table(table).count { row -> pairs.all { (k, v) -> row.asJsonObject.get(k)?.asString == v } } }

    /** Waits for [text], letting the main looper run the replies' continuations meanwhile. */
    private fun until(text: String) = rule.waitUntil(5000) { idleFor(10); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openFromSquare(text: String) {
        rule.onNodeWithText("广场").performClick()
        rule.waitForText("老姐妹们的合唱团")
        // Scrolls the first scrollable node until the card is composed, since it may lie below the
        // visible screen.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun videoDetailSendsACommentAndEarnsOneGoldRoundWhichStopsOnLeave() {
        val backend = freshApp()
        rule.launchLoggedIn().use { scenario ->
            openFromSquare("唱一段《空城计》")
            until("剩3次")
            rule.onNodeWithText("评论").performClick()
            rule.waitForText("唱得有味道")
            rule.onNode(hasSetTextAction()).performTextInput("唱得真好")
            rule.onNodeWithText("发送").performClick()
            until("2条评论")
            until("唱得真好")
            rule.waitUntil(5000) { backend.count("comments", "worksId" to "303", "uid" to "u1") == 1 }

            // One 30 s round of the gold timer (16 ms steps on the looper clock) reports task 13,
            // shows the coin for 5 s, then counts the rounds left again.
            rule.waitUntil(30_000) { idleFor(1_000); rule.onAllNodes(hasText("+50金币")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(1, backend.count("taskLog", "uid" to "u1", "taskId" to "13"))
            // 5.1 s is just past the 5 s the coin stays shown, so the rounds-left text can return.
            idleFor(5_100)
            until("剩2次")

            // Leaving pauses the timer: no further round is reported.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Two presses lead back to 广场's list, where the chorus card shows again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("老姐妹们的合唱团")
            // 70 s of looper time covers more than two 30 s rounds, so a timer still running would
            // have logged again.
            idleFor(70_000)
            rule.waitForIdle()
            // No uid filter here, so this is one task 13 row across all users.
            assertEquals(1, backend.count("taskLog", "taskId" to "13"))

            // The next video detail, opened in 精选, runs a timer of its own.
            rule.onNodeWithText("首页").performClick()
            rule.onNodeWithText("精选").performClick()
            rule.waitForText("唱一段《空城计》")
            rule.onNodeWithText("唱一段《空城计》").performClick()
            rule.waitUntil(30_000) { idleFor(1_000); rule.onAllNodes(hasText("+50金币")).fetchSemanticsNodes().isNotEmpty() }
            idleFor(5_100)
            // The count keeps falling across details: 剩2次 before this second round, 剩1次 after it.
            until("剩1次")

            // Its gold widget opens 福利, with the tab bar back.
            RunApp.tapText(rule, "金币")
            rule.waitForText("福利中心")
            rule.onNodeWithText("广场").assertExists()
        }
    }

    @Test
    fun photoDetailLikesAndFollows() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            openFromSquare("公园里下象棋")
            rule.waitForText("1/2")
            rule.onNodeWithText("关注").performClick()
            rule.waitForText("已关注")
            rule.onNodeWithContentDescription("点赞").performClick()
            idleFor(100)
            // After only 100 ms the icon already reads 已点赞 with a count of 1, before the backend
            // rows are checked below.
            rule.onNodeWithContentDescription("已点赞").assert(hasText("1"))
            rule.waitUntil(5000) {
                backend.count("follows", "from" to "u1", "to" to "u32") == 1 && backend.count("likes", "uid" to "u1", "worksId" to "302") == 1
            }
        }
    }

    /** The details drop a comment page still loading when they move to another work or reload after a comment. */
    @Test
    fun detailsShowTheCommentsOfTheWorkTheyShow() {
        val backend = freshApp()
        backend.signIn()
        backend.addRow("comments", "id" to "41", "worksId" to "301", "uid" to "u2", "content" to "开得真好", "time" to "2026-12-06 09:00:00")
        val photo = FeaturedPhotoDetailViewModel()
        photo.init("303", "u32", "2")
        // init runs twice back to back, and the comments must be 301's seeded one, not 303's.
        photo.init("301", "u31", "2")
        letRepliesArrive()
        assertEquals(listOf("开得真好"), photo.comments.value.map { it.comment })

        // The sent comment's reload comes while a further page is loading: the stand-in holds that
        // page back until the send's reply has run.
        val end = System.currentTimeMillis() + 5000
        // Polls by sleeping on the test thread instead of idling the main looper, and fails
        // through check once the shared 5 s deadline in end passes.
        fun waitWithoutTheLooper(done: () -> Boolean) { while (!done()) { check(System.currentTimeMillis() < end); Thread.sleep(5) } }
        photo.sendComment("颜色真好看", {}, {})
        waitWithoutTheLooper { backend.count("comments", "content" to "颜色真好看") == 1 }
        // While the test owns the backend's monitor, the fetch started inside cannot be answered.
        // idle() runs the main looper's pending work while that fetch is still unanswered, so the
        // send's reload starts with the other page held back.
        synchronized(backend) {
            photo.fetchComments()
            waitWithoutTheLooper { !shadowOf(Looper.getMainLooper()).isIdle }
            shadowOf(Looper.getMainLooper()).idle()
        }
        letRepliesArrive()
        // The new comment comes first, ahead of the seeded one.
        assertEquals(listOf("颜色真好看", "开得真好"), photo.comments.value.map { it.comment })

        val video = FeaturedVideoDetailViewModel()
        video.init(FeaturedItemModel(worksId = "303", workType = "2", userUid = "u32", videoUrl = "v"))
        letRepliesArrive()
        // Index 1 of the video list is work 301, so paging to it and back loads 301's comments and
        // then 303's.
        assertEquals("301", video.videoList.value[1].id)
        video.onPageChanged(1)
        video.onPageChanged(0)
        letRepliesArrive()
        // Only 303's comment 唱得有味道 may remain after both pages arrive.
        assertEquals(listOf("唱得有味道"), video.commentList.value.map { it.comment })
    }
}
