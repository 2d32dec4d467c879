/*
 * Robolectric tests of publishing from the 我的 tab as a new user. openPublish reaches the screen,
 * and publishUntilToast taps 发布 until the expected toast shows. publishAndSeeInMine then waits for
 * the screen to close and the work to appear. Each test reads the Backend's works, files and
 * taskLog tables to check what publishing stored, or that a refused publish stored nothing.
 */
package com.example.myapplication2

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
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
class PublishTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun Backend.worksOf(openid: String): List<JsonObject> {
        // Resolves the uid from the users row with that openid; !! fails when no such user exists.
        val uid = find("users", "openid", openid)!!.get("uid").asString
        // Rows are copied under the Backend's lock and filtered after it.
        return synchronized(this) { table("works").map { it.asJsonObject } }.filter { it.get("uid").asString == uid }
    }

    /** Opens the publish screen from 我的's [entry]: its empty works list (a new user's) or its 发布动态 entry. */
    private fun openPublish(entry: String = "还没有动态，快去发布吧") {
        RunApp.tapText(rule, "我的")
        rule.waitUntil(5000) { runCatching { RunApp.scrollTo(rule, entry) }.isSuccess }
        RunApp.tapText(rule, entry)
        rule.waitForText("发布")
    }

    /** Taps 发布 until the toast reads [msg] (the upload policy arrives first). */
    private fun publishUntilToast(msg: String) = rule.waitUntil(5000) {
        // waitForIdle runs before the toast is read, so the toast from this tap is the one
        // compared.
        RunApp.tapText(rule, "发布"); rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == msg
    }

    /** Publishes; the screen closes a second after 发布成功 and 我的 shows [text] among the works. */
    private fun publishAndSeeInMine(text: String) {
        publishUntilToast("发布成功")
        // Each poll advances time by 200 ms, letting the one-second close delay pass; the screen
        // has closed once no node reads 发布.
        rule.waitUntil(5000) { idleFor(200); rule.onAllNodes(hasText("发布")).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(5000) { runCatching { RunApp.scrollTo(rule, text) }.isSuccess }
    }

    @Test
    fun textNotePublishesAndShowsInMineWorks() {
        val backend = freshApp()
        rule.launchLoggedIn("wx_newbie.1").use {
            openPublish()
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("今天天气真好")
            publishAndSeeInMine("今天天气真好")
            val work = backend.worksOf("wx_newbie").single()
            // A text-only note is stored with workType "4".
            assertEquals("4", work.get("workType").asString)
            // Publishing counts for task 9 (发布作品).
            val uid = work.get("uid").asString
            // The log must hold a single finish for this uid, so a publish counted twice fails.
            assertTrue(backend.table("taskLog").map { it.asJsonObject }.any { it.get("uid").asString == uid && it.get("taskId").asString == "9" && it.get("finishTimes").asInt == 1 })
        }
    }

    @Test
    fun pictureNoteUploadsItsImageAndPublishes() {
        val backend = freshApp()
        rule.launchLoggedIn("wx_newbie.1").use { scenario ->
            openPublish("发布动态")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("院子里的花")
            RunApp.tapText(rule, "添加图片")
            val image = File.createTempFile("picked", ".png").apply { writeBytes(placeholderPng("picked")) }
            scenario.onActivity { RunApp.answerPicker(it, image) }
            // Publishing starts only after the picture shows with its 删除图片 icon.
            rule.waitUntil(5000) { rule.onAllNodes(hasContentDescription("删除图片")).fetchSemanticsNodes().isNotEmpty() }
            publishAndSeeInMine("院子里的花")
            val (key, stored) = backend.db.getAsJsonObject("files").entrySet().single()
            // The upload key keeps the picked file's type.
            assertTrue(key, key.endsWith(".png"))
            assertArrayEquals(image.readBytes(), Base64.getDecoder().decode(stored.asString))
            val work = backend.worksOf("wx_newbie").single()
            assertEquals("1", work.get("workType").asString)
            // The work's picUrl array holds one URL, the one the Backend builds for the uploaded
            // key.
            assertEquals(backend.mediaUrl(key), work.getAsJsonArray("picUrl").single().asString)
        }
    }

    @Test
    fun emptyNoteAndVideoWithoutTopicAreRefused() {
        val backend = freshApp()
        rule.launchLoggedIn("wx_newbie.1").use { scenario ->
            openPublish()
            // With no text and no media, the first tap is refused.
            publishUntilToast("请输入内容或选择媒体")
            RunApp.tapText(rule, "添加视频")
            val video = File.createTempFile("picked", ".mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            scenario.onActivity { RunApp.answerPicker(it, video) }
            rule.waitForText("已选择视频")
            rule.waitForText("#热门")
            publishUntilToast("发布视频请至少选择一个话题")
            assertTrue(backend.worksOf("wx_newbie").isEmpty())
            // No work and no file are stored, so both refusals happen before any upload.
            assertEquals(0, backend.db.getAsJsonObject("files").size())
        }
    }
}
