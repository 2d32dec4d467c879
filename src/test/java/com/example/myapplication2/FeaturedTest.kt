/*
 * Checks the 精选 feed: switching topic tabs, liking a card, keeping to the chosen tag when replies
 * come late, undoing a like the backend refuses, reading numeric ids, and hiding tabs in review
 * mode.
 */
package com.example.myapplication2

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.myapplication2.network.FeaturedItemModel
import com.example.myapplication2.network.TopicTypeModel
import com.example.myapplication2.ui.HomeViewModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The h900dp qualifier runs every test on a screen 900 dp tall.
 */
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
            // 热门 loads first, then 才艺 takes its place.
            rule.waitForText("唱一段《空城计》")
            idleFor(2000)
            rule.onNodeWithText("才艺").performClick()
            idleFor(2000)
            rule.waitForText("老姐妹们的合唱团")
            // 公园里下象棋 must disappear, so 才艺's list replaced the earlier one rather than adding to
            // it.
            rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("公园里下象棋")).fetchSemanticsNodes().isEmpty() }
            // The semantics OnClick action clicks the first Like node without a touch gesture.
            rule.onAllNodesWithContentDescription("Like")[0].performSemanticsAction(SemanticsActions.OnClick)
            rule.waitUntil(5000) { idleFor(10); synchronized(backend) { backend.table("likes").any { it.asJsonObject.get("uid").asString == "u1" } } }
        }
    }

    /** A switch replaces a page still loading for the old tag; a refused like is taken back; numeric ids read plainly. */
    @Test
    fun feedKeepsToTheChosenTagAndToTheServersAnswers() {
        val backend = freshApp()
        backend.signIn()
        val model = HomeViewModel()
        // The first load finishes before the two quick switches below.
        letRepliesArrive()
        model.changeTopicType(TopicTypeModel("2", "生活"))
        model.changeTopicType(TopicTypeModel("3", "才艺"))
        letRepliesArrive()
        assertEquals(listOf("老姐妹们的合唱团", "唱一段《空城计》"), model.featuredList.value.map { it.text })

        val likeTask = synchronized(backend) { backend.table("taskLog").map { it.asJsonObject }.first { it["uid"].asString == "u1" && it["taskId"].asString == "8" } }
        // Zeroing the like task's count and deleting work 304 from works sets up a like the
        // backend refuses.
        synchronized(backend) { likeTask.addProperty("finishTimes", 0); backend.table("works").removeAll { it.asJsonObject["id"].asString == "304" } }
        model.toggleFeaturedLike(model.featuredList.value[0])
        letRepliesArrive()
        // isLike returns to 0 and finishTimes stays 0, so nothing was credited.
        assertEquals(0, model.featuredList.value[0].isLike)
        assertEquals(0, synchronized(backend) { likeTask["finishTimes"].asInt })

        // Gson reads the number 305 as "305", while 0 becomes an empty id.
        assertEquals(listOf("305", ""), listOf("{\"id\": 305}", "{\"id\": 0}").map { Gson().fromJson(it, FeaturedItemModel::class.java).id })
    }

    @Test
    fun reviewModeShowsOnlyTheFeaturedFeed() {
        val backend = freshApp()
        // Setting status_v2 to 1 in the audit object turns review mode on before launch.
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
