/*
 * Drives WeChat login from MainActivity by feeding an auth answer through WXEntryActivity, then
 * checks where the app lands and what StorageManager holds. It covers code answers, openId-only
 * answers, refused codes, cancel, closed accounts, and a reply that expires the session.
 */
package com.example.myapplication2

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.wxapi.WXEntryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.wechat.FakeWeChat

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun weChatLoginReachesMainScreenWithTokenStored() {
        freshApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("微信快捷登录").performClick()
            // Tapping 同意 lets the request go out, and it is then read as the next started
            // activity.
            rule.onNodeWithText("同意").performClick()
            val request = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            // The started activity targets the WeChat package, com.tencent.mm.
            assertEquals("com.tencent.mm", request.component?.packageName)
            RunApp.answerWeChat("wx_alice.1")
            rule.waitForText("首页")
            assertTrue(StorageManager.token.isNotEmpty())
            assertEquals("u1", StorageManager.getUserInfo()?.uid)
            assertEquals("张阿姨", StorageManager.getUserInfo()?.nickName)
        }
    }

    @Test
    fun answerWithOnlyAnOpenIdLogsInByIt() {
        freshApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("微信快捷登录")
            val app = ApplicationProvider.getApplicationContext<Application>()
            // An empty code with an openId: WXEntryActivity's orEmpty turns it into Success, and
            // login goes by the openId.
            val resp = FakeWeChat.authResp("").apply { openId = "wx_bob" }
            // setup() runs onCreate, so handleIntent delivers the response to onResp and from
            // there to WxLoginBus.
            Robolectric.buildActivity(WXEntryActivity::class.java, FakeWeChat.respIntent(app, resp, MyApplication.WX_APP_ID)).setup()
            rule.waitForText("首页")
            assertEquals("u2", StorageManager.getUserInfo()?.uid)
        }
    }

    @Test
    fun refusedCodeCancelAndDeactivatedAccountShowTheirMessageAndStayOnLogin() {
        val backend = freshApp()
        // Marking wx_bob.1 as used makes the backend refuse that code.
        backend.db.getAsJsonArray("usedCodes").add("wx_bob.1")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("微信快捷登录")
            RunApp.answerWeChat("wx_bob.1")
            rule.waitForText("code已被使用，请重新授权")
            RunApp.answerWeChat("cancel")
            rule.waitForText("已取消授权")
            // The message comes after the page, so it draws on top of it, and clears after 2 s.
            val texts = rule.onAllNodes(hasText("微信快捷登录") or hasText("已取消授权"), useUnmergedTree = true).fetchSemanticsNodes()
            // Semantics order follows draw order, so the message node comes after the page's
            // button.
            assertEquals(listOf("微信快捷登录", "已取消授权"), texts.map { it.config[SemanticsProperties.Text].joinToString() })
            // The wait allows 3 s, one second more than the message's 2 s.
            rule.waitUntil(3000) { rule.onAllNodes(hasText("已取消授权")).fetchSemanticsNodes().isEmpty() }
            RunApp.answerWeChat("wx_closed.1")
            rule.waitForText("该账户已注销，请联系客服恢复")
            // No token is kept for the closed account.
            assertTrue(StorageManager.token.isEmpty())
        }
    }

    @Test
    fun expiredTokenReplyReturnsToLogin() {
        val backend = freshApp()
        rule.launchLoggedIn().use {
            backend.expireSessions()
            // The call made after expireSessions must return 910002, and the app must then fall
            // back to the login screen.
            val reply = runBlocking { RetrofitClient.api.getUserInfoById("") }
            assertEquals(910002, reply.code)
            rule.waitForText("微信快捷登录")
            assertTrue(StorageManager.token.isEmpty())
            // Both the token and the stored user info are cleared.
            assertEquals(null, StorageManager.getUserInfo())
        }
    }
}
