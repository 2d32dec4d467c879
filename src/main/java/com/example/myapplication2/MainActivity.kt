/*
 * Runs one activity whose Compose root shows exactly one of four screens, in priority order: an
 * in-app web page, the privacy consent dialog, the main screen or the login screen. Login state is
 * a MutableState owned by the activity. It turns true after a successful login and false on logout
 * or when the need-login broadcast arrives. Work gated on consent (the review-mode refresh and the
 * splash ad) starts in onCreate if consent was stored earlier; otherwise it starts from the
 * dialog's agree callback, after SDK initialisation. Links in the dialog open the web page by
 * setting state held in AppRoot.
 */
package com.example.myapplication2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.myapplication2.ad.SplashAdManager
import com.example.myapplication2.network.AuthInterceptor
import com.example.myapplication2.network.ReviewModeManager
import com.example.myapplication2.network.StorageManager
import com.example.myapplication2.network.UserInfo
import com.example.myapplication2.ui.LoginScreen
import com.example.myapplication2.ui.MainScreen
import com.example.myapplication2.ui.WebViewScreen
import com.example.myapplication2.wxapi.WxLoginResult
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Starts true only when a token is already stored, so a returning user skips the login screen;
     * the storage is read once, when the activity object is constructed.
     */
    private val isLoggedInState = mutableStateOf(StorageManager.token.isNotEmpty())
    /**
     * Owned by the activity so it outlives recompositions of AppRoot; LoginScreen receives the
     * state holder itself, not a snapshot of its value.
     */
    private val wxLoginResult = mutableStateOf<WxLoginResult?>(null)

    // AuthInterceptor has cleared the token after a 910002/910003 reply: back to the login screen.
    private val needLoginReceiver = object : BroadcastReceiver() {
        // Flipping the state recomposes AppRoot into LoginScreen, unless the web page or privacy
        // dialog is currently on top, since those return first.
        override fun onReceive(context: Context, intent: Intent) {
            StorageManager.clearUserInfo()
            isLoggedInState.value = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the registration is
        // paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(this, needLoginReceiver, IntentFilter(AuthInterceptor.ACTION_NEED_LOGIN), ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent {
            MaterialTheme {
                AppRoot(isLoggedInState, wxLoginResult)
            }
        }
        // On a first run consent is not yet stored, so this is skipped and the dialog's onAgree
        // calls afterConsent instead.
        if (StorageManager.isPrivacyAgreed()) afterConsent()
    }

    /** What starts only once the user has agreed: the review-mode read and the splash ad. */
    fun afterConsent() {
        // Launched in lifecycleScope, so the refresh is cancelled if the activity is destroyed; it
        // runs alongside the splash ad rather than before it.
        lifecycleScope.launch { ReviewModeManager.refresh() }
        showSplashAd()
    }

    /** The splash ad in a container over the app's content; the app shows again when it ends. */
    fun showSplashAd() {
        // addContentView places the container beside the Compose content at full size, so the ad
        // covers the app until the completion callback detaches it; if the container has no parent
        // by then, the callback does nothing.
        val container = FrameLayout(this)
        addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        SplashAdManager.load(this, container) { (container.parent as? ViewGroup)?.removeView(container) }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, mirroring the registration done after
        // super.onCreate.
        unregisterReceiver(needLoginReceiver)
        super.onDestroy()
    }
}

/**
 * Chooses the screen through early returns, so each check hides everything below it. Dialog and
 * web-page state are remembered here, so they are kept while the web page temporarily replaces the
 * dialog.
 */
@Composable
fun AppRoot(
    isLoggedInState: MutableState<Boolean>,
    wxLoginResult: MutableState<WxLoginResult?>
) {
    // Used in the dialog callbacks to reach the application object and the hosting activity.
    val context = LocalContext.current

    // 隐私弹窗：未同意时显示
    val showPrivacyDialog = remember { mutableStateOf(!StorageManager.isPrivacyAgreed()) }

    // 内嵌 WebView：非 null 时显示
    val webViewUrl = remember { mutableStateOf<String?>(null) }
    // Set together with webViewUrl by onOpenUrl, so the title always belongs to the page being
    // shown.
    val webViewTitle = remember { mutableStateOf("") }

    // WebView 界面（最高优先级）
    webViewUrl.value?.let { url ->
        WebViewScreen(
            url = url,
            title = webViewTitle.value,
            onBack = { webViewUrl.value = null }
        )
        // Skips the dialog without resetting it: tapping the privacy link sets webViewUrl, the
        // page shows, and onBack sets it to null, so the next composition shows the dialog again.
        return
    }

    // 隐私弹窗（阻断底部一切交互）
    if (showPrivacyDialog.value) {
        // Agreement is saved first, then the SDK starts, the review mode is read and the splash ad
        // shows, then the dialog hides. The cast throws if the application class is not MyApplication.
        PrivacyDialog(
            onAgree = {
                StorageManager.setPrivacyAgreed()
                (context.applicationContext as MyApplication).initSdkAfterPrivacyAgreed()
                (context as? MainActivity)?.afterConsent()
                showPrivacyDialog.value = false
            },
            onDisagree = {
                (context as? Activity)?.finishAffinity()
            },
            onOpenUrl = { url, title ->
                webViewTitle.value = title
                webViewUrl.value = url
            }
        )
        // Keeps the login and main screens out of composition until consent is given.
        return
    }

    // The receiver, logout and login callbacks all write this state, and each write recomposes
    // this branch.
    if (isLoggedInState.value) {
        // Logout clears the token and user info locally and flips the state directly; it does not
        // go through the need-login broadcast.
        MainScreen(
            onLogout = {
                StorageManager.clearToken()
                StorageManager.clearUserInfo()
                isLoggedInState.value = false
            }
        )
    } else {
        // The token is saved before isLoggedInState is set, so MainScreen starts with the token
        // already stored.
        LoginScreen(
            wxLoginResult = wxLoginResult,
            onLoginSuccess = { token, userInfo ->
                StorageManager.saveToken(token)
                Log.d("LoginDebug", "userInfo raw = $userInfo")
                if (userInfo != null) {
                    // A missing userId or uid is stored as "". When userInfo is null, only the
                    // token is saved.
                    StorageManager.saveUserInfo(
                        UserInfo(
                            userId      = userInfo.userId ?: "",
                            uid         = userInfo.uid ?: "",
                            id          = userInfo.userId ?: "",
                            nickName    = userInfo.nickName,
                            mobile      = userInfo.mobile,
                            header      = userInfo.avatar,
                            gender      = userInfo.gender,
                            charmValue  = userInfo.charmValue,
                            isAgent     = userInfo.isAgent
                        )
                    )
                }
                isLoggedInState.value = true
            },
            onGoAccountLogin = {}
        )
    }
}

/**
 * A modal with no dismiss path: back presses and outside taps are disabled and onDismissRequest is
 * empty, so only the two buttons close it. With usePlatformDefaultWidth off, the Surface sets its
 * own width at 88% of the available width.
 */
@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onOpenUrl: (url: String, title: String) -> Unit
) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress  = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "服务协议及隐私保护",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1D2129)
                )

                Spacer(Modifier.height(16.dp))

                // Builds one paragraph with two tagged ranges, so the links can be found by
                // character offset when the text is tapped.
                val annotatedText = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) {
                        append("感谢您使用乐龄圈！我们非常重视保护您的个人信息和隐私，请您认真阅读并理解")
                    }
                    // The tag name is the key the onClick handler queries; the URL is the
                    // annotation's item.
                    pushStringAnnotation("USER", "https://app.example/dist/#/agreement")
                    withStyle(
                        SpanStyle(
                            color = Color(0xFFFF6404),
                            fontSize = 14.sp,
                            textDecoration = TextDecoration.Underline
                        )
                    ) { append("《用户服务协议》") }
                    // Ends the USER range so that the connecting text after it carries no tag.
                    pop()

                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) { append("和") }

                    pushStringAnnotation("PRIVACY", "https://app.example/dist/#/privacy")
                    withStyle(
                        SpanStyle(
                            color = Color(0xFFFF6404),
                            fontSize = 14.sp,
                            textDecoration = TextDecoration.Underline
                        )
                    ) { append("《隐私政策》") }
                    pop()

                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) {
                        append("，以了解我们如何收集使用您的个人信息。点击「同意并继续」即表示您已阅读并同意以上协议。")
                    }
                }

                // The tap offset is checked against each tag; the two ranges do not overlap, so at
                // most one matches. A tap inside 《隐私政策》 finds the PRIVACY annotation and calls
                // onOpenUrl with its URL and the matching title; a tap on plain text matches
                // neither and does nothing.
                ClickableText(
                    text = annotatedText,
                    onClick = { offset ->
                        annotatedText.getStringAnnotations("USER", offset, offset)
                            .firstOrNull()?.let { onOpenUrl(it.item, "用户服务协议") }
                        annotatedText.getStringAnnotations("PRIVACY", offset, offset)
                            .firstOrNull()?.let { onOpenUrl(it.item, "隐私政策") }
                    },
                    style = TextStyle(lineHeight = 22.sp)
                )

                Spacer(Modifier.height(24.dp))

                // A 23dp corner radius is half of the 46dp height, which gives the button fully
                // rounded ends.
                Button(
                    onClick = onAgree,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6404)
                    )
                ) {
                    Text("同意并继续", fontSize = 16.sp)
                }

                Spacer(Modifier.height(12.dp))

                // finishAffinity closes this task's activities without saving consent, so the
                // dialog appears again on the next launch.
                OutlinedButton(
                    onClick = onDisagree,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    border = BorderStroke(1.dp, Color(0xFFDDDDDD)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF909399))
                ) {
                    Text("不同意并退出", fontSize = 15.sp)
                }
            }
        }
    }
}
