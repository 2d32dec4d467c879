/*
 * Robolectric UI tests of the 我的 tab. Each test starts from freshApp(), drives the screens through
 * RunApp's tap and scroll helpers and waits for the loaded data to show. It then reads the
 * returned Backend's tables to confirm what the app stored. The last test calls MineViewModel
 * directly, with no screen.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.ui.MineViewModel
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.backend.Backend
import standin.backend.placeholderPng
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Each call writes placeholderPng bytes to a new temp file, so a test can compare the uploaded
     * copy with the file it picked.
     */
    private fun pickedImage(): File = File.createTempFile("picked", ".png").apply { writeBytes(placeholderPng("picked")) }

    /**
     * Copies the pictures rows under the Backend's lock and filters the copy outside it, keeping
     * rows whose uid matches and whose type is "1".
     */
    private fun Backend.albumOf(uid: String) = synchronized(this) { table("pictures").map { it.asJsonObject } }.filter { it.get("uid").asString == uid && it.get("type").asString == "1" }

    /**
     * The tests read this count of 删除 icons as the number of album pictures on screen: 2 seeded,
     * then 3 after an upload.
     */
    private fun deleteIcons() = rule.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size

    /** Waits until the list scrolls to [text] (it may still be loading). */
    private fun scrollTo(text: String) = rule.waitUntil(5000) { runCatching { RunApp.scrollTo(rule, text) }.isSuccess }

    @Test
    fun mineShowsTheUserCountsAndWorksAndLogoutReturnsToLogin() {
        freshApp()
        rule.launchLoggedIn("wx_bob.1").use {
            RunApp.tapText(rule, "福利")
            // The balance 120 belongs to the first session; after logging in again the same tab
            // must read 3000.
            rule.waitForText("120")
            RunApp.tapText(rule, "我的")
            rule.waitForText("乐友号：u2")
            scrollTo("退出登录")
            RunApp.tapText(rule, "退出登录")
            rule.waitForText("微信快捷登录")
            // The next login sees its own data, not the last session's.
            RunApp.answerWeChat("wx_alice.1")
            rule.waitForText("首页")
            RunApp.tapText(rule, "福利")
            rule.waitForText("3000")
            RunApp.tapText(rule, "我的")
            rule.waitForText("张阿姨")
            rule.waitForText("乐友号：u1")
            // The seed has 李大爷 following 张阿姨 and her following nobody.
            rule.waitUntil(5000) { rule.onAllNodes(hasText("粉丝") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("关注") and hasText("0")).assertExists()
            scrollTo("清晨公园打太极")
            scrollTo("广场舞比赛合影")
            scrollTo("退出登录")
            RunApp.tapText(rule, "退出登录")
            rule.waitForText("微信快捷登录")
            assertTrue(StorageManager.token.isEmpty())
        }
    }

    @Test
    fun albumImageUploadsToTheStandInAndIsDeleted() {
        val backend = freshApp()
        rule.launchLoggedIn().use { scenario ->
            RunApp.tapText(rule, "我的")
            scrollTo("相册")
            RunApp.tapText(rule, "相册")
            // Scrolled to the end, the whole album shows.
            rule.waitUntil(5000) { scrollTo("退出登录"); deleteIcons() == 2 }
            RunApp.tapText(rule, "选择照片")
            val image = pickedImage()
            scenario.onActivity { RunApp.answerPicker(it, image) }
            rule.waitUntil(5000) { scrollTo("退出登录"); deleteIcons() == 3 }
            assertEquals("上传成功", ShadowToast.getTextOfLatestToast())
            // single() also proves this upload was the only file stored.
            val (key, stored) = backend.db.getAsJsonObject("files").entrySet().single()
            // For example k/a1B2c3D4.png matches: "k/", then 8 to 24 letters or digits, then .png.
            // The key itself is the failure message.
            assertTrue(key, key.matches(Regex("k/[0-9a-zA-Z]{8,24}\\.png")))
            assertArrayEquals(image.readBytes(), Base64.getDecoder().decode(stored.asString))
            // The new album row is found by its picUrl, the media URL the Backend builds for that
            // key; single() fails on none or several.
            val added = backend.albumOf("u1").single { it.get("picUrl").asString == backend.mediaUrl(key) }

            // The newest picture comes first, after the add slot.
            rule.onAllNodesWithContentDescription("删除")[0].performClick()
            rule.waitForText("确认删除这张照片吗？")
            // The icons carry 删除 only as a description, so the node with that text is the dialog's
            // confirm button.
            rule.onNodeWithText("删除").performClick()
            rule.waitUntil(5000) { deleteIcons() == 2 }
            // Rows are compared by their id elements, so the deleted picture must be gone from the
            // table, not just hidden on screen.
            assertTrue(backend.albumOf("u1").none { it.get("id") == added.get("id") })
            assertEquals(2, backend.albumOf("u1").size)
        }
    }

    @Test
    fun editProfileSavesGenderAndAvatar() {
        val backend = freshApp()
        rule.launchLoggedIn().use { scenario ->
            RunApp.tapText(rule, "我的")
            RunApp.tapText(rule, "编辑资料")
            rule.waitForText("女")
            RunApp.tapText(rule, "性别")
            RunApp.tapText(rule, "男")
            rule.waitUntil(5000) { backend.userByUid("u1")!!.get("gender").asString == "1" }
            rule.waitForText("男")

            RunApp.tapText(rule, "头像")
            scenario.onActivity { RunApp.answerPicker(it, pickedImage()) }
            // waitForIdle inside each poll lets the upload finish and post its toast before the
            // text is read.
            rule.waitUntil(5000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "头像修改成功" }
            val key = backend.db.getAsJsonObject("files").keySet().single()
            assertEquals(backend.mediaUrl(key), backend.userByUid("u1")!!.get("header").asString)
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitForText("乐友号：u1")
        }
    }

    @Test
    fun watchHistoryListsWatchedVideosAndDramas() {
        val backend = freshApp()
        // Added before launch, this row must show beside the seeded 家常菜 entry; the 幸福晚年 episode
        // under 短剧 comes from the seed.
        backend.table("watchLogs").add(JsonObject().apply {
            addProperty("uid", "u1"); addProperty("kind", "video"); addProperty("videoId", "202"); addProperty("cid", "c1")
            addProperty("title", "太极入门 第2集 野马分鬃"); addProperty("cover", backend.mediaUrl("c.png")); addProperty("time", "2026-12-07 09:00:00")
        })
        rule.launchLoggedIn().use {
            RunApp.tapText(rule, "我的")
            RunApp.tapText(rule, "观看记录")
            rule.waitForText("太极入门 第2集 野马分鬃")
            rule.waitForText("家常菜 第1集 红烧肉")
            RunApp.tapText(rule, "短剧")
            rule.waitForText("幸福晚年 第1集 退休第一天")
            RunApp.tapText(rule, "幸福晚年 第1集 退休第一天")
            rule.waitForText("点击查看选集《幸福晚年》")
        }
    }

    /** A refresh drops the works page still loading, so no work shows twice. */
    @Test
    fun worksRefreshedWhileLoadingShowOnce() {
        freshApp().signIn()
        val model = MineViewModel()
        // onPageReady starts the first works page, and refreshWorks is called before its reply
        // arrives. If both pages were kept, the ids would read 104, 101, 104, 101 instead of the
        // two expected once each.
        model.onPageReady()
        model.refreshWorks()
        letRepliesArrive()
        assertEquals(listOf("104", "101"), model.userWorks.value.map { it.id })
    }
}
