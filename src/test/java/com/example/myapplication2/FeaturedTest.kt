package com.example.myapplication2

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class FeaturedTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun topicTabsSwitchTheFeedAndACardIsLiked() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            rule.onNodeWithText("精选").performClick()
            // A topic switch while a page is loading is dropped (HomeViewModel): let 热门 load first.
            rule.waitForText("唱一段《空城计》")
            idleFor(2000)
            rule.onNodeWithText("才艺").performClick()
            idleFor(2000)
            rule.waitForText("老姐妹们的合唱团")
            rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("公园里下象棋")).fetchSemanticsNodes().isEmpty() }
            rule.onAllNodesWithContentDescription("Like")[0].performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(5000) { idleFor(10); synchronized(backend) { backend.table("likes").any { it.asJsonObject.get("uid").asString == "u1" } } }
        }
    }

    @Test
    fun reviewModeShowsOnlyTheFeaturedFeed() {
        val backend = freshApp()
        backend.db.getAsJsonObject("audit").addProperty("status_v2", 1)
        rule.launchLoggedIn().use {
            idleFor(2000)
            rule.waitForText("生活")
            rule.onNodeWithText("热门").assertDoesNotExist()
            rule.onNodeWithText("短视频").assertDoesNotExist()
            rule.onNodeWithText("精选").assertDoesNotExist()
        }
    }
}
