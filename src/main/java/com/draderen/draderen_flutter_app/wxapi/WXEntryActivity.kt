/*
 * Receives WeChat login (SendAuth) callbacks, turns them into a map event and hands that event to
 * WechatAuthCallbackDispatcher. Each time the activity is created or gets a new intent, it builds
 * an IWXAPI with the stored or build-time app id and lets the SDK route the intent to onReq or
 * onResp with this activity as the handler. onResp converts an auth response into status, code,
 * state and message fields and closes the activity. Any error thrown while setting up or handling
 * the intent is reported as a failure event instead.
 */
package com.draderen.draderen_flutter_app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.draderen.draderen_flutter_app.BuildConfig
import com.draderen.draderen_flutter_app.WechatAuthCallbackDispatcher
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信授权回调入口，与微信支付读取同一个 appId 配置。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWechatIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that handleWechatIntent reads the new callback rather than
        // the one that first launched the activity.
        setIntent(intent)
        handleWechatIntent()
    }

    private fun handleWechatIntent() {
        try {
            val appId = resolveAppId()
            // The API object is rebuilt on every intent, so an app id changed in preferences since
            // the last callback takes effect here.
            api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
            if (appId.isNotBlank()) {
                api?.registerApp(appId)
            }
            // The SDK calls back into onReq or onResp on this activity, and those callbacks are
            // where the normal path closes the screen.
            api?.handleIntent(intent, this)
        } catch (error: Throwable) {
            WechatAuthCallbackDispatcher.emit(
                mapOf(
                    "status" to "failure",
                    "state" to "",
                    "message" to (error.message ?: "微信授权回调处理失败"),
                ),
            )
            // Only the error path finishes here; otherwise closing is left to onReq or onResp.
            finish()
        }
    }

    /**
     * The value saved in preferences wins, and the build-config id is used only when the stored
     * value is missing or blank after trimming, for example "  " becomes "" and falls back.
     */
    private fun resolveAppId(): String {
        val preferences = getSharedPreferences("draderen_payment", MODE_PRIVATE)
        return preferences
            .getString("wechatAppId", "")
            .orEmpty()
            .trim()
            .ifBlank { BuildConfig.WECHAT_APP_ID.trim() }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            finish()
            return
        }

        try {
            // Responses of any other type, or not of SendAuth.Resp class, emit nothing and only
            // close the activity.
            if (resp.type == ConstantsAPI.COMMAND_SENDAUTH && resp is SendAuth.Resp) {
                WechatAuthCallbackDispatcher.emit(resp.toEvent())
            }
        } finally {
            finish()
        }
    }

    /**
     * ERR_OK without a non-blank code is reported as "failure" with its own message, so a success
     * event always carries a usable code.
     */
    private fun SendAuth.Resp.toEvent(): Map<String, Any> {
        val status = when {
            errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> "cancel"
            errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank() -> "success"
            else -> "failure"
        }

        val message = when {
            errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信授权"
            errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank() -> "微信授权成功"
            errCode == BaseResp.ErrCode.ERR_OK -> "微信未返回授权 code"
            // The SDK's errStr is shown only for error codes other than cancel and OK, and the
            // generic text is used when it is null or blank.
            errStr?.isNotBlank() == true -> errStr
            else -> "微信授权失败"
        }

        return mapOf(
            "status" to status,
            "errCode" to errCode,
            "errStr" to (errStr ?: ""),
            "code" to (code ?: ""),
            "state" to (state ?: ""),
            "message" to message,
        )
    }
}
