package com.example.myapplication2

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.myapplication2.ui.UserProfileScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    // The profile opens from an author's avatar in screens of other areas; here the logged-in
    // app shows it directly.
    @Test
    fun anotherUsersProfileShowsHisPageAndFollowsAndUnfollows() {
        val backend = freshApp()
        fun follows() = synchronized(backend) { backend.table("follows").toList() }.count { it.asJsonObject.get("from").asString == "u1" && it.asJsonObject.get("to").asString == "u2" }
        rule.launchLoggedIn().use { scenario ->
            scenario.onActivity { it.setContent { UserProfileScreen(userId = "2", userUid = "u2", onBack = {}) } }
            rule.waitForText("书法爱好者")
            rule.waitForText("创作之星")
            rule.waitForText("今天写的一幅字")
            RunApp.tapText(rule, "+ 关注")
            rule.waitForText("已关注")
            rule.waitUntil(5000) { follows() == 1 }
            RunApp.tapText(rule, "已关注")
            rule.waitForText("+ 关注")
            rule.waitUntil(5000) { follows() == 0 }
        }
    }
}
