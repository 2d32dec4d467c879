// STAND-IN for the WeChat app, which is not on this machine: tests and the start play its part.
// It installs a `com.tencent.mm` package where the real WeChat SDK looks for it, and builds
// WeChat's answer to a request with the SDK's own MMessageActV2, as WeChat would send it.
package standin.wechat

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf
import com.tencent.mm.opensdk.constants.Build as WxBuild

object FakeWeChat {
    const val PKG = "com.tencent.mm"

    /** WeChat's public certificate, as the SDK compares it (the SDK's own constant). */
    private val signatureHex: String by lazy {
        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    }

    fun install(context: Context) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = PKG
            signatures = arrayOf(Signature(signatureHex))
            applicationInfo = ApplicationInfo().apply {
                packageName = PKG
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", WxBuild.SDK_INT) }
            }
        })
        packages.addActivityIfNotPresent(ComponentName(PKG, "com.tencent.mm.plugin.base.stub.WXEntryActivity"))
    }

    /** WeChat's answer to the login request: a code, or cancel (code null), or another error. */
    fun authResp(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): SendAuth.Resp =
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "wechat_login" }

    /** The intent WeChat sends to <app>.wxapi.WXEntryActivity with [resp]. */
    fun respIntent(context: Context, resp: BaseResp, appId: String): Intent {
        var sent: Intent? = null
        val weChat = object : ContextWrapper(context) {
            override fun getPackageName() = PKG
            // Real WeChat would start the app's entry activity. This wrapper only keeps the intent
            // that MMessageActV2 passes to startActivity, so nothing is launched, and respIntent
            // returns that intent to its caller instead.
            override fun startActivity(intent: Intent) { sent = intent }
        }
        val args = MMessageActV2.Args().apply {
            targetPkgName = context.packageName
            content = "weixin://sendresp?appid=$appId"
            bundle = Bundle().also { resp.toBundle(it) }
            launchMode = 0
        }
        check(MMessageActV2.send(weChat, args))
        return sent!!.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }
}
