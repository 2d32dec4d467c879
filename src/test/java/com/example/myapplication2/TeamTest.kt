/*
 * Robolectric tests of the team screens. Each UI test resets the backend to its seed with
 * freshApp, logs in through MainActivity with launchLoggedIn, and opens the team page with
 * openTeam. It then taps and waits on visible text. The last test skips the screens: it drives
 * MyTeamViewModel directly after signIn and uses letRepliesArrive so that the network replies
 * reach the main looper. Every expected text and uid comes from seeded rows, so a change to the
 * seed changes these expectations.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.myapplication2.ui.MyTeamViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun openTeam() {
        // The team entry can sit below the fold of the 我的 tab, hence the scroll before the tap.
        // Waiting for a known direct member's row shows that the first page of members has
        // arrived.
        RunApp.tapText(rule, "我的")
        RunApp.scrollTo(rule, "我的团队")
        RunApp.tapText(rule, "我的团队")
        rule.waitForText("李大爷(13800000002)")
    }

    @Test
    fun teamListsDirectAndIndirectMembersAndSearches() {
        freshApp()
        rule.launchLoggedIn().use {
            openTeam()
            rule.waitForText("间接服务商(2)")
            RunApp.tapText(rule, "间接服务商(2)")
            rule.waitForText("孙桂兰(13800000023)")
            RunApp.tapText(rule, "直接服务商(3)")
            rule.waitForText("李大爷(13800000002)")
            // The search runs 300 ms after the last keystroke.
            rule.onNode(hasSetTextAction()).performTextInput("赵")
            // Robolectric's main looper is paused, so the debounced search fires only once idleFor
            // moves its clock past the 300 ms.
            idleFor(300)
            rule.waitForText("赵秀英(13800000021)")
            rule.onNodeWithText("李大爷(13800000002)").assertDoesNotExist()
        }
    }

    @Test
    fun incomeShowsTotalsAndAdIncomeDayPagesItsDetails() {
        freshApp()
        rule.launchLoggedIn().use { scenario ->
            openTeam()
            RunApp.tapText(rule, "6.25")
            rule.waitForText("17.90")
            rule.waitForText("商城余额(元)：56.30")
            RunApp.tapText(rule, "团队收入")
            rule.waitForText("4.40")
            // Back goes through the activity's dispatcher so that the income detail pops and the
            // income page returns.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            RunApp.tapText(rule, "广告收入")
            RunApp.tapText(rule, "2026-12-05")
            // Seeded: twelve awards that day, ten a page.
            rule.waitForText("+1.45")
            rule.onNodeWithText("+1.55").assertDoesNotExist()
            RunApp.scrollTo(rule, "查看更多详情")
            RunApp.tapText(rule, "查看更多详情")
            rule.waitForText("+1.55")
            rule.onNodeWithText("查看更多详情").assertDoesNotExist()
        }
    }

    /** A tab's members replace a page still loading for the tab before. */
    @Test
    fun aTabSwitchShowsOnlyThatTabsMembers() {
        freshApp().signIn()
        val model = MyTeamViewModel()
        model.onTabSelected(2)
        letRepliesArrive()
        // The uids are compared as an ordered list, so extra, missing or reordered members all
        // fail the check.
        assertEquals(listOf("u23", "u24"), model.teamList.value.map { it.uid })
    }
}
