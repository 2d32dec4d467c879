/*
 * Robolectric test that reaches another user's profile from a work shown in 广场. It then follows
 * and unfollows him, checking both the button text and the backend's follows table, and finally
 * opens one of his works from the profile.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    // The profile opens from the author's avatar in a work's detail (李大爷's picture work in 广场).
    @Test
    fun anotherUsersProfileShowsHisPageAndFollowsAndUnfollows() {
        val backend = freshApp()
        // Counts the follows rows from u1 to u2 while holding the backend lock. The count must
        // reach 1 after following and drop back to 0 after unfollowing, so a duplicate row also
        // fails the test.
        fun follows() = synchronized(backend) { backend.table("follows").toList() }.count { it.asJsonObject.get("from").asString == "u1" && it.asJsonObject.get("to").asString == "u2" }
        rule.launchLoggedIn().use { scenario ->
            RunApp.tapText(rule, "广场")
            // The list fills asynchronously, so scrolling is retried until the work's title exists
            // instead of failing on the first try.
            rule.waitUntil(5000) { runCatching { RunApp.scrollTo(rule, "今天写的一幅字") }.isSuccess }
            RunApp.tapText(rule, "今天写的一幅字")
            RunApp.tapText(rule, "作者头像")
            rule.waitForText("书法爱好者")
            rule.waitForText("创作之星")
            rule.waitForText("今天写的一幅字")
            RunApp.tapText(rule, "+ 关注")
            rule.waitForText("已关注")
            rule.waitUntil(5000) { follows() == 1 }
            RunApp.tapText(rule, "已关注")
            rule.waitForText("+ 关注")
            rule.waitUntil(5000) { follows() == 0 }
            // One of his works, scrolled out from under the follow button, opens its detail.
            rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
            RunApp.tapText(rule, "今天写的一幅字")
            rule.waitForText("说点什么...")
        }
    }
}
