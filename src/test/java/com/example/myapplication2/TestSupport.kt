/*
 * Shared setup for the Robolectric tests. freshApp installs the fake WeChat and image hosts,
 * optionally records privacy consent, and returns a freshly seeded backend so that tests can read
 * or change its tables. launchLoggedIn goes through the login screen. signIn instead writes a
 * token and user straight into StorageManager, for view-model tests. Backend tables are touched
 * inside synchronized(backend) because the backend's request handler runs on the server's thread
 * and locks the same object.
 */
package com.example.myapplication2

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.UserInfo
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import standin.backend.Backend
import standin.backend.BackendServer
import standin.backend.ImageHosts
import standin.wechat.FakeWeChat
import java.time.Duration

/** What most tests start from: the stand-ins at their seed, WeChat installed, consent given. */
fun freshApp(consent: Boolean = true): Backend {
    val app = ApplicationProvider.getApplicationContext<Application>()
    FakeWeChat.install(app)
    ImageHosts.install()
    // When consent is false this step is skipped, so a test can see the app before the privacy
    // agreement is given.
    if (consent) StorageManager.setPrivacyAgreed()
    return BackendServer.fresh()
}

/** Waits until a node reads [text] (the stand-ins answer on other threads). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Lets [ms] pass on the main looper's clock. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Signs [uid] in without the screens, for tests that drive a view model themselves. */
fun Backend.signIn(uid: String = "u1") {
    // The token is registered as a session for uid. userByUid fails with a NullPointerException if
    // the seed has no user with that uid.
    val (token, id) = synchronized(this) { newToken(uid) to userByUid(uid)!!.get("id").asString }
    StorageManager.saveToken(token)
    StorageManager.saveUserInfo(UserInfo(id = id, uid = uid))
}

/** Adds a row of [pairs] to the stand-in's [table]. */
fun Backend.addRow(table: String, vararg pairs: Pair<String, String>) =
    synchronized(this) { table(table).add(JsonObject().apply { pairs.forEach { (k, v) -> addProperty(k, v) } }) }

/** Lets the stand-ins answer and the main looper run their replies, for [ms] of real time. */
fun letRepliesArrive(ms: Long = 600) = repeat((ms / 10).toInt()) { Thread.sleep(10); idleFor(10) }

/** Launches the app and logs in with WeChat as the account of [code]; the main screen shows. */
fun ComposeTestRule.launchLoggedIn(code: String = "wx_alice.1"): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitForText("微信快捷登录")
    // The login screen waits for a WeChat answer. RunApp delivers it with this code, and the code
    // picks the account that logs in.
    RunApp.answerWeChat(code)
    waitForText("首页")
    // This advances the paused main looper by a second, so that delayed work posted during login
    // has run before the test starts tapping.
    idleFor(1000)
    return scenario
}
