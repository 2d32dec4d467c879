/*
 * Robolectric tests of the 学习 tab and the course screen: the course list and its category filter,
 * the lesson list, the intro and the player. Two view-model checks cover overlapping loads. Which
 * lesson plays is read from the PlayerView's current media item.
 */
package com.example.myapplication2

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.example.myapplication2.ui.StudyCategoryViewModel
import com.example.myapplication2.ui.StudyVideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so that every seeded course and lesson row is composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class StudyTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every test here begins logged in on the 学习 tab with 八段锦入门 shown; the scenario is returned so
     * the player can be read.
     */
    private fun openStudyTab(): ActivityScenario<MainActivity> {
        freshApp()
        val scenario = rule.launchLoggedIn()
        RunApp.tapText(rule, "学习")
        rule.waitForText("八段锦入门")
        return scenario
    }

    /** The file name of the lesson the course screen's player plays. */
    private fun playing(scenario: ActivityScenario<MainActivity>): String? {
        // Depth-first search for the first PlayerView under the given View.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var uri: String? = null
        // Read inside onActivity, on the main thread. A URI ending in /study111.mp4 gives
        // "study111.mp4"; no player or no item gives null.
        scenario.onActivity { uri = find(it.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment }
        return uri
    }

    @Test
    fun studyTabListsCoursesAndACategoryOnlyItsOwn() {
        openStudyTab()
        rule.waitForText("微信视频通话")
        rule.waitForText("太极拳二十四式")
        rule.waitForText("健康养生")
        RunApp.tapText(rule, "健康养生")
        // Choosing 健康养生 must drop 微信视频通话 from the list while that category's own courses stay.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("微信视频通话")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("八段锦入门")
        rule.waitForText("太极拳二十四式")
    }

    @Test
    fun courseShowsLessonsAndIntroAndATappedLessonPlays() {
        val scenario = openStudyTab()
        RunApp.tapText(rule, "八段锦入门")
        rule.waitForText("第二课 左右开弓似射雕")
        rule.waitForText("第一课 两手托天理三焦")
        // Before any tap, the player already holds the first lesson.
        assertEquals("study111.mp4", playing(scenario))
        RunApp.tapText(rule, "简介")
        rule.waitForText("八段锦是传统健身功法，动作舒缓，适合中老年人每天练习。")
        RunApp.tapText(rule, "目录")
        RunApp.tapText(rule, "第二课 左右开弓似射雕")
        rule.waitForIdle()
        assertEquals("study112.mp4", playing(scenario))
    }

    /** A category's courses, and a course's lessons, replace a page still loading for the one before. */
    @Test
    fun aSwitchShowsOnlyTheNewChoice() {
        freshApp().signIn()
        val category = StudyCategoryViewModel()
        // Each second init is called before the first one's reply arrives; only category "2"'s
        // courses and course "12"'s lessons may remain.
        category.init("1")
        category.init("2")
        val course = StudyVideoViewModel()
        course.init("11")
        course.init("12")
        letRepliesArrive()
        assertEquals(listOf("微信视频通话"), category.list.value.map { it.title })
        assertEquals(listOf("第一课 打开微信视频"), course.videoList.value.map { it.title })
    }
}
