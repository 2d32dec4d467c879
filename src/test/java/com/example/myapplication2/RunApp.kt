/*
 * Runs the app by hand inside Robolectric and supplies the UI helpers the other tests share.
 * main() runs the run() test through JUnitCore and turns its result into the exit code. run()
 * launches MainActivity, carries out the steps, and calls settle and show after each one. settle
 * moves real time, the main looper and the Compose clock together. tapText, scrollTo, answerWeChat
 * and answerPicker act on the screen, on WXEntryActivity or on the activity's pending picker
 * request.
 */
package com.example.myapplication2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication2.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import standin.backend.BackendServer
import standin.backend.ImageHosts
import standin.wechat.FakeWeChat
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: `mvn -q test-compile exec:exec@run-app -Dsteps="tap=同意并继续;wait=500"`.
 * Robolectric is the host: main() runs this one test with JUnitCore. It launches MainActivity,
 * carries out the steps (separated by ';'), and after the launch and each step prints the texts
 * on the screen and writes target/screenshots/step-N.png. Steps:
 *   tap=TEXT     tap the text TEXT (or an icon described as TEXT, or the part of a longer text
 *                that reads TEXT)
 *   scroll=TEXT  scroll the list that holds TEXT until TEXT shows
 *   type=TEXT    type TEXT into the first text field
 *   wx=CODE      WeChat answers the login request with CODE (wx=cancel: the user cancels,
 *                wx=deny: the user refuses)
 *   pick=PATH    the system picker the app opened answers with the file PATH
 *   back         press back
 *   wait=MS      let MS milliseconds pass
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // BackendServer, ImageHosts and FakeWeChat are set up before MainActivity is launched, so
        // they are in place for its first screen.
        BackendServer.fresh()
        ImageHosts.install()
        FakeWeChat.install(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            settle(rule)
            show(rule, 0, "launch")
            steps.forEachIndexed { i, step ->
                if (activity.isFinishing) return
                // Splits at the first '=' only: "tap=a=b" gives verb tap and arg "a=b", and "back"
                // gives an empty arg.
                val (verb, arg) = step.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // Each verb maps to one helper. wait runs one settle round per 100 ms, at least
                // one: wait=500 gives 5 rounds, wait=50 gives 1, and a non-number counts as 1000,
                // or 10 rounds. An unknown verb fails the run.
                when (verb) {
                    "tap" -> tapText(rule, arg)
                    "scroll" -> scrollTo(rule, arg)
                    "type" -> rule.onAllNodes(hasSetTextAction())[0].performTextInput(arg)
                    "wx" -> answerWeChat(arg)
                    "pick" -> scenario.onActivity { answerPicker(it, File(arg)) }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> repeat((arg.toLongOrNull() ?: 1000) .div(100).toInt().coerceAtLeast(1)) { settle(rule, 1) }
                    else -> error("unknown step: $step")
                }
                settle(rule)
                show(rule, i + 1, step)
                if (activity.isFinishing) println("   (the app has closed)")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs only this class; failures are printed with their traces, and the process exits
            // 1, or 0 on success.
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        /** Lets 100 ms a round pass, for the UI, its timers (the looper's and Compose's) and the stand-ins' answers. */
        fun settle(rule: ComposeTestRule, rounds: Int = 5) = repeat(rounds) {
            // Each round lets 100 ms of real time pass for work on other threads, then moves the
            // looper and Compose clocks by the same 100 ms. The default of 5 rounds covers 500 ms.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
        }

        /**
         * Taps TEXT (waiting up to 3 s for it): the middle of a node that reads it, else of an icon
         * described as it, else of that part of a longer text.
         */
        fun tapText(rule: ComposeTestRule, text: String) {
            // A plain view reading TEXT over the screen (the ad stand-in's) comes first.
            val views = ArrayList<android.view.View>()
            // findViewsWithText collects every View in every window whose text contains TEXT,
            // ignoring case; the first one shown is clicked directly.
            WindowManagerGlobal.getInstance().windowViews.forEach { it.findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT) }
            views.firstOrNull { it.isShown }?.let { it.performClick(); return }
            // A timeout is swallowed here, so that the clearer check below reports a missing text.
            runCatching { rule.waitUntil(3000) { rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
            val exact = rule.onAllNodes(hasText(text), useUnmergedTree = true)
            val icons = rule.onAllNodes(hasContentDescription(text))
            // An icon is used only when no node reads TEXT exactly; icons are searched in the
            // merged tree.
            if (exact.fetchSemanticsNodes().isEmpty() && icons.fetchSemanticsNodes().isNotEmpty()) {
                icons[0].performClick()
                return
            }
            val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact
                else rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
            val found = nodes.fetchSemanticsNodes()
            check(found.isNotEmpty()) { "no text on screen reads: $text" }
            // A node may hold several text parts, which are joined here to find where TEXT starts.
            val full = found[0].config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: text
            val layouts = mutableListOf<TextLayoutResult>()
            found[0].config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
            val at = full.indexOf(text)
            // For a part of a longer text, the tap goes to the middle character of that part, not
            // the node's centre, which may lie on other text. For example, in "同意《用户协议》和《隐私政策》",
            // 《隐私政策》 starts at 9 and has 6 characters, so the box of character 12 is tapped.
            if (full != text && at >= 0 && layouts.isNotEmpty()) {
                val box = layouts[0].getBoundingBox(at + text.length / 2)
                nodes[0].performTouchInput { click(box.center) }
            } else {
                nodes[0].performClick()
            }
        }

        /** Scrolls the list that holds TEXT (a text or an icon's description) until it shows. */
        fun scrollTo(rule: ComposeTestRule, text: String) {
            for (match in listOf(hasText(text) or hasContentDescription(text), hasText(text, substring = true))) {
                val shown = rule.onAllNodes(match, useUnmergedTree = true)
                if (shown.fetchSemanticsNodes().isNotEmpty()) {
                    // A node already in the tree is scrolled into view if a parent can scroll; a
                    // failure is ignored.
                    runCatching { shown[0].performScrollTo() }
                    return
                }
                val lists = rule.onAllNodes(hasScrollAction())
                // Otherwise each scrollable container is asked to scroll to a matching child, and
                // the first that succeeds ends the search.
                if ((0 until lists.fetchSemanticsNodes().size).any { i -> runCatching { lists[i].performScrollToNode(match) }.isSuccess }) return
            }
            error("no list holds: $text")
        }

        /** WeChat's answer to the login request, delivered to WXEntryActivity. */
        fun answerWeChat(code: String) {
            // cancel and deny send the matching error code with no auth code; any other argument
            // becomes the code itself.
            val resp = when (code) {
                "cancel" -> FakeWeChat.authResp(null, BaseResp.ErrCode.ERR_USER_CANCEL)
                "deny" -> FakeWeChat.authResp(null, BaseResp.ErrCode.ERR_AUTH_DENIED)
                else -> FakeWeChat.authResp(code)
            }
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // setup() runs WXEntryActivity through create, start and resume with the response
            // intent built for WX_APP_ID.
            Robolectric.buildActivity(WXEntryActivity::class.java, FakeWeChat.respIntent(app, resp, MyApplication.WX_APP_ID)).setup()
        }

        /** The system picker [activity] started answers with [file], as a file:// Uri. */
        fun answerPicker(activity: android.app.Activity, file: File) {
            // Takes the activity's pending start-for-result request, so a second call needs a
            // second picker; fails when none is pending.
            val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
            shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file.absoluteFile)))
        }

        /**
         * Remembers the toast printed last, compared by identity, so one toast is not printed
         * again at every later step.
         */
        private var lastToast: android.widget.Toast? = null

        /** Prints the screen's texts, the newest Toast's text when it changed, and writes its screenshot. */
        fun show(rule: ComposeTestRule, n: Int, title: String) {
            println("== step $n: $title")
            // The matcher accepts every node; the unmerged tree gives each text on its own,
            // including text typed into fields.
            rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node ->
                    (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
                }
                .filter { it.isNotBlank() }
                .forEach { println("   $it") }
            ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let { lastToast = it; println("   toast: " + ShadowToast.getTextOfLatestToast()) }
            println("   screenshot: " + screenshot("step-$n.png").path)
        }

        /** Draws every window (activity, dialogs) into one PNG, a smaller window centred. */
        fun screenshot(name: String): File {
            val views = WindowManagerGlobal.getInstance().windowViews.filter { it.width > 0 && it.height > 0 }
            val w = views.maxOf { it.width }
            val h = views.maxOf { it.height }
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            views.forEach { v ->
                canvas.save()
                // The bitmap takes the largest width and height, and each window is centred in it.
                // A 900x600 dialog over a 1080x1920 activity is drawn at (90, 660).
                canvas.translate((w - v.width) / 2f, (h - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
            out.parentFile?.mkdirs()
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return out
        }
    }
}
