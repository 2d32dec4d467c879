/*
 * Renders the login page, which offers WeChat authorization only after the user accepts the user
 * agreement and privacy policy, and passes the outcome back through LoginViewModel. A WeChat
 * result can arrive two ways: through a listener registered on WxLoginBus, or through the
 * wxLoginResult state the caller passes in. Both go to handleWxResult, which turns an auth code or
 * openId into a view-model login call, or into a toast message. The screen then watches uiState:
 * it hands Success to onLoginSuccess, shows Error and NeedReset as toasts, and calls resetState
 * after each. Tapping a policy link replaces the whole page with a WebViewScreen until its back
 * action clears the URL.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.MyApplication
import android.content.Context
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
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
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import coil.compose.AsyncImage
import com.example.myapplication2.network.UserInfoModel
import com.example.myapplication2.wxapi.WxLoginBus
import com.example.myapplication2.wxapi.WxLoginResult
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Both link targets are attached as string annotations in the agreement line and in the dialog, so
 * a tapped span yields its URL directly from the annotation.
 */
private const val URL_PRIVACY = "https://app.example/dist/#/privacy"
private const val URL_AGREEMENT = "https://app.example/dist/#/agreement"

private const val WX_APP_ID = MyApplication.WX_APP_ID

/**
 * The screen reads wxLoginResult and sets it back to null, so the caller owns that state but sees
 * it cleared once each result has been handled.
 */
@Composable
fun LoginScreen(
    wxLoginResult: MutableState<WxLoginResult?>,
    onLoginSuccess: (token: String, userInfo: UserInfoModel?) -> Unit,
    onGoAccountLogin: () -> Unit = {},
) {
    // While webUrl is non-null the function returns right after drawing the web view, so the view
    // model, effects, toast and dialog below are not composed; onBack setting it to null brings
    // the login page back.
    var webUrl by remember { mutableStateOf<String?>(null) }
    var webTitle by remember { mutableStateOf("") }
    if (webUrl != null) {
        WebViewScreen(url = webUrl!!, title = webTitle, onBack = { webUrl = null })
        return
    }
    // viewModel() scopes LoginViewModel to the current ViewModelStoreOwner rather than to this
    // composition, so agreed and uiState are kept while the web view is shown.
    val viewModel: LoginViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val agreed by viewModel.agreed.collectAsState()
    val context = LocalContext.current

    // These are remembered after the early return, so they leave composition while a web page is
    // open; coming back starts with the dialog hidden and no toast.
    val showProtocol = remember { mutableStateOf(false) }
    val toastMsg = remember { mutableStateOf<String?>(null) }

    // 微信登录回调
    DisposableEffect(Unit) {
        // Results pushed to WxLoginBus go into the same handler as the result supplied through
        // wxLoginResult, so both paths behave identically.
        WxLoginBus.register { result ->
            handleWxResult(viewModel, toastMsg, result)
        }
        onDispose { }
    }
    // 处理外部传入的微信登录结果
    LaunchedEffect(wxLoginResult.value) {
        // Clearing the state before handling makes each result be processed once; the write
        // changes this effect's key, and the relaunched effect finds null and does nothing.
        wxLoginResult.value?.let { result ->
            wxLoginResult.value = null
            handleWxResult(viewModel, toastMsg, result)
        }
    }

    // 登录状态处理
    LaunchedEffect(uiState) {
        // Each terminal state is acted on once and then handed back to the view model through
        // resetState; Loading and any other state fall through to the empty branch.
        when (val state = uiState) {
            is LoginUiState.Success -> {
                onLoginSuccess(state.token, state.userInfo)
                viewModel.resetState()
            }
            is LoginUiState.Error -> {
                toastMsg.value = state.msg
                viewModel.resetState()
            }
            is LoginUiState.NeedReset -> {
                // NeedReset carries no message of its own, so a fixed text is shown telling the
                // user the account is deactivated and to contact support.
                toastMsg.value = "该账户已注销，请联系客服恢复"
                viewModel.resetState()
            }
            else -> {}
        }
    }

    // ===== 页面 =====
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFF8FAFF), Color(0xFFE8F4FF)))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("登录", color = Color(0xFF1D2129), fontSize = 18.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 16.dp))

            Spacer(Modifier.height(60.dp))
            AsyncImage(model = "https://cdn.example/buy/logo.png", contentDescription = "乐龄圈", modifier = Modifier.size(80.dp).clip(RoundedCornerShape(16.dp)))
            Spacer(Modifier.height(16.dp))
            Text("乐龄圈", color = Color(0xFF1D2129), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text("便捷登录，畅享服务", color = Color(0xFF86909C), fontSize = 14.sp)

            // The weighted spacer takes all leftover height, which pushes the agreement row and
            // the login button to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // 协议勾选
            val primary = Color(0xFF06C167)
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // When unchecked, a tap opens the protocol dialog instead of checking the box, so
                // agreement becomes true only through the dialog's agree button; when checked, a
                // tap clears it.
                Box(
                    Modifier.size(20.dp)
                        .clip(CircleShape)
                        .background(if (agreed) primary else Color.Transparent)
                        .then(if (!agreed) Modifier.background(Color.Transparent, CircleShape) else Modifier)
                        .clickable { if (!agreed) showProtocol.value = true else viewModel.setAgreed(false) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (!agreed) {
                        Box(Modifier.size(20.dp).clip(CircleShape).background(Color(0xFFCCCCCC)))
                    } else {
                        Text("✓", color = Color.White, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The USER and PRIVACY annotations wrap only the bracketed titles; each pop closes
                // its annotation so the connecting text stays unannotated and untappable.
                val annotated = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color(0xFF86909C), fontSize = 12.sp)) {
                        append("已阅读并同意")
                    }
                    pushStringAnnotation("USER", URL_AGREEMENT)
                    withStyle(SpanStyle(color = primary, fontSize = 12.sp, textDecoration = TextDecoration.Underline)) {
                        append("《用户服务协议》")
                    }
                    pop()
                    withStyle(SpanStyle(color = Color(0xFF86909C), fontSize = 12.sp)) {
                        append(" 和 ")
                    }
                    pushStringAnnotation("PRIVACY", URL_PRIVACY)
                    withStyle(SpanStyle(color = primary, fontSize = 12.sp, textDecoration = TextDecoration.Underline)) {
                        append("《隐私政策》")
                    }
                    pop()
                }
                // The tap offset is looked up in each tag's ranges; a tap on plain text matches
                // neither and does nothing, while a hit sets the title and URL that trigger the
                // early return above.
                ClickableText(text = annotated, onClick = { offset ->
                    annotated.getStringAnnotations("USER", offset, offset).firstOrNull()?.let {
                        webTitle = "用户服务协议"; webUrl = it.item
                    }
                    annotated.getStringAnnotations("PRIVACY", offset, offset).firstOrNull()?.let {
                        webTitle = "隐私政策"; webUrl = it.item
                    }
                })
            }

            Spacer(Modifier.height(16.dp))
            // 微信登录
            Button(
                onClick = {
                    if (agreed) {
                        // launchWxLogin only opens the WeChat app; login continues later when a
                        // result comes back through the bus or wxLoginResult. A non-null return is
                        // shown as a toast.
                        val error = launchWxLogin(context)
                        if (error != null) toastMsg.value = error
                    } else {
                        showProtocol.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(52.dp),
                enabled = uiState !is LoginUiState.Loading,
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                // The button's own container is transparent and its content padding is zero, so
                // this inner Box paints the gradient across the full 52dp rounded shape.
                Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFF06C167), Color(0xFF05B862))), RoundedCornerShape(26.dp)), contentAlignment = Alignment.Center) {
                    // During Loading the button is also disabled, so the spinner replaces the
                    // label and further taps are ignored until the state changes.
                    if (uiState is LoginUiState.Loading) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(model = "https://cdn.example/buy/wxbai.png", contentDescription = "微信", modifier = Modifier.size(22.dp))
                            Spacer(Modifier.width(10.dp))
                            Text("微信快捷登录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            Spacer(Modifier.height(32.dp))
        }
    }

    // Toast
    toastMsg.value?.let { msg ->
        LaunchedEffect(msg) { delay(2000); toastMsg.value = null }
        // The effect above is keyed on the message text, so a new message restarts the 2000 ms
        // timer; setting the same text again while it is visible does not extend it.
        Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.BottomCenter) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color(0xCC000000), modifier = Modifier.padding(horizontal = 32.dp)) {
                Text(msg, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp))
            }
        }
    }

    // ===== 用户协议弹窗 =====
    if (showProtocol.value) {
        // Agreeing records agreement and immediately launches WeChat, so the user does not tap the
        // button a second time; declining or dismissing leaves agreement false. A policy link
        // swaps in the web view, which also removes this dialog.
        ProtocolDialog(
            onAgree = {
                showProtocol.value = false
                viewModel.setAgreed(true)
                val error = launchWxLogin(context)
                if (error != null) toastMsg.value = error
            },
            onDisagree = { showProtocol.value = false; viewModel.setAgreed(false) },
            onOpenUrl = { url, title -> webTitle = title; webUrl = url },
        )
    }
}

/**
 * An empty code falls back to openId, and only when both are empty is a failure toast shown;
 * Cancel and Error never reach the view model and only set the toast text.
 */
private fun handleWxResult(viewModel: LoginViewModel, toastMsg: MutableState<String?>, result: WxLoginResult) {
    when (result) {
        is WxLoginResult.Success -> {
            if (result.code.isNotEmpty()) viewModel.loginWithCode(result.code)
            else if (result.openId.isNotEmpty()) viewModel.loginWithOpenId(result.openId)
            else toastMsg.value = "微信授权失败，请重试"
        }
        is WxLoginResult.Cancel -> toastMsg.value = "已取消授权"
        is WxLoginResult.Error -> toastMsg.value = result.msg
    }
}

/** 启动微信授权，返回错误消息（null 表示成功） */
private fun launchWxLogin(context: Context): String? {
    // The third argument asks the SDK to check the app signature; a new API object is created on
    // each launch from the given context.
    val api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
    Log.d("WxLogin", "isWXAppInstalled=${api.isWXAppInstalled} wxAppSupportAPI=${api.wxAppSupportAPI}")
    // Without the WeChat app installed, no request is sent and the caller gets the install prompt
    // as its toast text.
    if (!api.isWXAppInstalled) return "请先安装微信"
    val req = SendAuth.Req()
    // snsapi_userinfo requests the user-info authorization scope, and the state value is echoed
    // back in the auth response.
    req.scope = "snsapi_userinfo"
    req.state = "wechat_login"
    val result = api.sendReq(req)
    Log.d("WxLogin", "sendReq result=$result")
    // true from sendReq only means the request was handed to WeChat; the authorization outcome
    // arrives later as a WxLoginResult, and false becomes the retry message.
    return if (result) null else "唤起微信失败，请重试"
}

// ===== 用户协议弹窗 =====

@Composable
private fun ProtocolDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onOpenUrl: (url: String, title: String) -> Unit = { _, _ -> },
) {
    val primary = Color(0xFF409EFF)
    // A back press or outside tap counts as disagreeing; turning off the platform default width
    // lets the surface take 85% of the available width instead.
    Dialog(onDismissRequest = onDisagree, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.85f).wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(model = "https://cdn.example/buy/logo.png", contentDescription = "乐龄圈", modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)))
                Spacer(Modifier.height(12.dp))

                val annotated = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) {
                        append("我们非常重视保护您的个人信息和隐私，请您认真阅读并理解")
                    }
                    pushStringAnnotation("USER", URL_AGREEMENT)
                    withStyle(SpanStyle(color = primary, fontSize = 14.sp, textDecoration = TextDecoration.Underline)) {
                        append("《用户协议》")
                    }
                    pop()
                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) {
                        append("及")
                    }
                    pushStringAnnotation("PRIVACY", URL_PRIVACY)
                    withStyle(SpanStyle(color = primary, fontSize = 14.sp, textDecoration = TextDecoration.Underline)) {
                        append("《隐私政策》")
                    }
                    pop()
                    withStyle(SpanStyle(color = Color(0xFF333333), fontSize = 14.sp)) {
                        append("，以了解我们是如何规范化地收集和使用您的个人信息。点击同意即表示您已阅读并同意前述协议。")
                    }
                }
                // Link taps are forwarded with a fixed title per tag; offsets outside both
                // annotated ranges are ignored.
                ClickableText(text = annotated, style = TextStyle(lineHeight = 22.sp), onClick = { offset ->
                    annotated.getStringAnnotations("USER", offset, offset).firstOrNull()?.let {
                        onOpenUrl(it.item, "用户协议")
                    }
                    annotated.getStringAnnotations("PRIVACY", offset, offset).firstOrNull()?.let {
                        onOpenUrl(it.item, "隐私政策")
                    }
                })

                Spacer(Modifier.height(24.dp))
                // Both buttons only invoke callbacks; the dialog keeps no state, so whether it is
                // shown is decided entirely by the caller's showProtocol.
                OutlinedButton(onClick = onAgree, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = primary), border = BorderStroke(1.dp, primary)) {
                    Text("同意")
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = onDisagree, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF909399)), border = BorderStroke(1.dp, Color(0xFF909399))) {
                    Text("不同意")
                }
            }
        }
    }
}
