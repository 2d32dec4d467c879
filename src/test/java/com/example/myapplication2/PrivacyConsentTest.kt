/*
 * Launches MainActivity with no consent stored and checks three paths. Agreeing stores consent,
 * starts the SDK and runs the splash before login. The links in the dialog and on the login page
 * carry their own document URLs, and refusing finishes the activity. The splash is a plain View,
 * found by walking the View tree, while Compose text is found through the semantics tree.
 */
package com.example.myapplication2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.myapplication2.network.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.ImageHosts

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test, so this runs before every launch.
     */
    init { ImageHosts.install() }

    @Test
    fun agreeStoresConsentStartsTheSdkShowsTheSplashThenLoginAndIsNotAskedAgain() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("服务协议及隐私保护").assertIsDisplayed()
            assertFalse(StorageManager.isPrivacyAgreed())
            rule.onNodeWithText("同意并继续").performClick()
            assertTrue(StorageManager.isPrivacyAgreed())
            idleFor(100)
            assertTrue(MyApplication.isSdkReady())
            // The splash text lives in a TextView, not in Compose, so only the View walk sees it;
            // it must be gone after another second.
            scenario.onActivity { assertTrue(shownTexts(it.window.decorView).contains("开屏广告")) }
            idleFor(1000)
            scenario.onActivity { assertFalse(shownTexts(it.window.decorView).contains("开屏广告")) }
            rule.onNodeWithText("微信快捷登录").assertIsDisplayed()
        }
        // A second launch in the same test shares the stored consent, so the dialog must not
        // return.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("微信快捷登录").assertIsDisplayed()
            rule.onNodeWithText("服务协议及隐私保护").assertDoesNotExist()
        }
    }

    /**
     * Depth-first over child Views; composables are not Views, so Compose text is never collected
     * here.
     */
    private fun shownTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The document each occurrence of [link] on screen opens (the annotation under its first character). */
    private fun linkUrls(link: String) = rule.onAllNodes(hasText(link, substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { node ->
        val text = node.config[SemanticsProperties.Text].first { it.text.contains(link) }
        // Only the annotation on the link's first character is read: a link at index 3 gives the
        // range 3 until 4. single() fails unless exactly one annotation covers it.
        text.getStringAnnotations(text.text.indexOf(link), text.text.indexOf(link) + 1).single().item
    }

    /** Each link of the consent dialog, the login page's agreement row and its protocol dialog opens its own document. */
    @Test
    fun agreementAndPrivacyLinksOpenTheirOwnDocuments() {
        val agreement = "https://app.example/dist/#/agreement"
        val privacy = "https://app.example/dist/#/privacy"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("服务协议及隐私保护")
            assertEquals(listOf(agreement), linkUrls("《用户服务协议》"))
            assertEquals(listOf(privacy), linkUrls("《隐私政策》"))
            rule.onNodeWithText("同意并继续").performClick()
            idleFor(1000)
            rule.onNodeWithText("微信快捷登录").performClick()
            rule.waitForText("《用户协议》", substring = true)
            // Once the consent dialog is gone, both names of the agreement, and both occurrences
            // of 《隐私政策》, come from the login page's agreement row and its protocol dialog.
            assertEquals(listOf(agreement, agreement), linkUrls("《用户服务协议》") + linkUrls("《用户协议》"))
            assertEquals(listOf(privacy, privacy), linkUrls("《隐私政策》"))
        }
    }

    @Test
    fun disagreeClosesTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var activity: MainActivity? = null
            scenario.onActivity { activity = it }
            rule.onNodeWithText("不同意并退出").performClick()
            assertFalse(StorageManager.isPrivacyAgreed())
            // The reference is taken before the click, because the check reads isFinishing on that
            // same activity afterwards.
            assertTrue(activity!!.isFinishing)
        }
    }
}
