/*
 * Receives the WeChat SDK's callbacks, turns an auth response into a WxLoginResult posted on
 * WxLoginBus, and closes itself after every request or response. Intents the SDK does not handle
 * close it at once.
 */
package com.example.myapplication2.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.example.myapplication2.MyApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Where WeChat delivers its answers; a login answer goes to the login screen as a WxLoginResult.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID, true)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first so that a later getIntent returns the delivery that handleIntent is about
        // to process.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) = finish()

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            WxLoginBus.post(
                when (resp.errCode) {
                    // A null code or openId becomes an empty string, so an answer carrying only an
                    // openId still arrives as Success.
                    BaseResp.ErrCode.ERR_OK -> WxLoginResult.Success(resp.code.orEmpty(), resp.openId.orEmpty())
                    BaseResp.ErrCode.ERR_USER_CANCEL -> WxLoginResult.Cancel
                    else -> WxLoginResult.Error(resp.errStr ?: "微信授权失败，请重试")
                }
            )
        }
        finish()
    }
}
