/*
 * Covers the 消息 tab and the follow lists: like notices and their unread count, and following and
 * unfollowing from 广场, 我的 and the fans list. It also checks MessageNotifyViewModel's paging when
 * one list is opened while another is still loading. Some checks read backend tables under the
 * backend's lock.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.myapplication2.ui.MessageNotifyViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * True when any follows row goes from the first uid to the second.
     */
    private fun Backend.follows(from: String, to: String) =
        synchronized(this) { table("follows").any { it.asJsonObject["from"].asString == from && it.asJsonObject["to"].asString == to } }

    @Test
    fun likeByAnotherUserIsCountedAndListedAndOpeningTheListClearsItsCount() {
        val backend = freshApp()
        // u2 likes u1's photo work 104 (the seed already holds a like of work 101); no comments.
        backend.table("likes").add(JsonObject().apply {
            addProperty("uid", "u2"); addProperty("worksId", "104"); addProperty("time", "2026-12-06 08:00:00"); addProperty("read", false)
        })
        // Sets comments to an empty array, so the 评论 list has nothing to show.
        backend.db.add("comments", JsonArray())
        rule.launchLoggedIn().use { scenario ->
            RunApp.tapText(rule, "消息")
            // +2 counts the seeded like of work 101 and the one added above, both unread.
            rule.waitForText("+2")
            RunApp.tapText(rule, "点赞")
            rule.waitForText("广场舞比赛合影")
            rule.waitForText("清晨公园打太极")
            // Opening the likes list marked every like as read.
            assertTrue(backend.table("likes").all { it.asJsonObject["read"].asBoolean })
            RunApp.tapText(rule, "广场舞比赛合影")
            rule.waitForText("说点什么...")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("清晨公园打太极")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("粉丝")
            rule.waitForText("+1")
            // After the list was opened the +2 badge is gone, while +1 still shows.
            assertTrue(rule.onAllNodes(hasText("+2"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
            RunApp.tapText(rule, "评论")
            rule.waitForText("暂无评论")
        }
    }

    @Test
    fun mineFollowCountOpensTheFollowedUsersWhereOneIsUnfollowed() {
        val backend = freshApp()
        // Logs in with wx_bob.1, which makes u2 the user in this test.
        rule.launchLoggedIn("wx_bob.1").use { scenario ->
            RunApp.tapText(rule, "我的")
            rule.waitForText("乐友号：u2")
            RunApp.tapText(rule, "关注")
            rule.waitForText("张阿姨")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // A follow made in 广场 shows in 我的's count and in the reopened list.
            RunApp.tapText(rule, "广场")
            rule.waitForText("老姐妹们的合唱团")
            RunApp.tapText(rule, "关注")
            rule.waitUntil(5000) { backend.follows("u2", "u31") }
            RunApp.tapText(rule, "我的")
            // Needs one node holding both 关注 and 2, which shows the follow count rose.
            rule.waitUntil(5000) { rule.onAllNodes(hasText("关注") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
            RunApp.tapText(rule, "关注")
            rule.waitForText("赵奶奶")
            rule.waitForText("张阿姨")
            RunApp.tapText(rule, "已关注")
            RunApp.tapText(rule, "确定")
            // Unfollowing one of the two leaves u2 with a single follow.
            rule.waitUntil(5000) { synchronized(backend) { backend.table("follows").count { it.asJsonObject["from"].asString == "u2" } } == 1 }
        }
    }

    @Test
    fun followingAFanBackChangesItsRowAndUnfollowingAsksFirst() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            RunApp.tapText(rule, "消息")
            rule.waitForText("+1")
            RunApp.tapText(rule, "粉丝")
            rule.waitForText("回关")
            RunApp.tapText(rule, "回关")
            rule.waitForText("互相关注")
            assertTrue(backend.follows("u1", "u2"))
            RunApp.tapText(rule, "互相关注")
            rule.waitForText("确定不再关注该用户吗？")
            // The confirmation prompt alone has not removed the follow.
            assertTrue(backend.follows("u1", "u2"))
            RunApp.tapText(rule, "确定")
            rule.waitForText("回关")
            assertFalse(backend.follows("u1", "u2"))
            // One row remains, so only u1's own follow was removed.
            assertEquals(1, backend.table("follows").size())
        }
    }

    /** Opening another list drops the page still loading for the one before, so the new list pages on from its own page 2. */
    @Test
    fun aListOpenedWhileAnotherLoadsPagesThroughAllItsRows() {
        val backend = freshApp()
        backend.signIn()
        // Adds ten fans, x0 to x9, with times from 10:00:00 to 10:09:00.
        repeat(10) { backend.addRow("follows", "from" to "x$it", "to" to "u1", "time" to "2026-12-01 10:0$it:00") }
        val model = MessageNotifyViewModel()
        model.init(1)
        // init(3) right after init(1), so the page shown must be 3's, not 1's late reply.
        model.init(3)
        letRepliesArrive()
        // The first page holds 10 rows.
        assertEquals(10, model.fansList.value.size)
        model.fetchList()
        letRepliesArrive()
        // Page 2 adds the one remaining row, giving 11.
        assertEquals(11, model.fansList.value.size)
        // The likes list opened first never received its reply.
        assertEquals(emptyList<Any>(), model.likeList.value)
    }
}
