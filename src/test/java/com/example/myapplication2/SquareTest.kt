/*
 * Robolectric tests of the 广场 tab: the feed, the like and follow buttons, and the 交友 list. Each
 * action is checked on screen first and then in the Backend's tables. until lets replies arrive
 * between polls.
 */
package com.example.myapplication2

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SquareTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * True when some row matches every pair. A missing key reads as null and never matches:
     * has("likes", "uid" to "u1") needs a likes row whose uid is "u1".
     */
    private fun Backend.has(table: String, vararg pairs: Pair<String, String>) =
        synchronized(this) { table(table).any { row -> pairs.all { (k, v) -> row.asJsonObject.get(k)?.asString == v } } }

    /** Waits for [condition], letting the main looper run the replies' continuations meanwhile. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5000) { idleFor(10); condition() }

    @Test
    fun feedListsWorksAndLikeAndFollowGiveTheirResult() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("广场").performClick()
            rule.waitForText("老姐妹们的合唱团")
            // The click action is invoked through semantics, not through a touch.
            rule.onAllNodesWithContentDescription("点赞")[0].performSemanticsAction(SemanticsActions.OnClick)
            idleFor(100)
            // The count shows 1 after only 100 ms; the Backend rows are checked after.
            rule.onAllNodesWithContentDescription("已点赞")[0].assert(hasText("1"))
            // The like must reach the likes table and also log task 8 in taskLog.
            until { backend.has("likes", "uid" to "u1", "worksId" to "304") && backend.has("taskLog", "taskId" to "8") }
            rule.onNodeWithText("关注").performClick()
            rule.waitForText("已关注")
            until { backend.has("follows", "from" to "u1", "to" to "u31") }
        }
    }

    @Test
    fun likeRefusedByTheServerIsTakenBack() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("广场").performClick()
            rule.waitForText("老姐妹们的合唱团")
            // The liked work is removed from the Backend after the feed has shown it, so the like
            // request is refused.
            backend.table("works").removeAll { it.asJsonObject.get("id").asString == "304" }
            rule.onAllNodesWithContentDescription("点赞")[0].performSemanticsAction(SemanticsActions.OnClick)
            idleFor(100)
            // The icon returns to 点赞 and its count to 0 once the refusal arrives.
            until { rule.onAllNodesWithContentDescription("已点赞").fetchSemanticsNodes().isEmpty() }
            rule.onAllNodesWithContentDescription("点赞")[0].assert(hasText("0"))
        }
    }

    @Test
    fun friendsTabListsUsers() {
        freshApp()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("广场").performClick()
            rule.waitForText("老姐妹们的合唱团")
            rule.onNodeWithText("交友").performClick()
            rule.waitForText("孙大爷")
            rule.waitForText("养花,太极")
            rule.waitForText("男 · 1950-01-21")
            // Scrolled to its end, the list stops after the stand-in's users: nobody made up follows.
            repeat(4) { rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }; idleFor(300) }
            rule.onNodeWithText("同城搭子-小红").assertDoesNotExist()
        }
    }
}
