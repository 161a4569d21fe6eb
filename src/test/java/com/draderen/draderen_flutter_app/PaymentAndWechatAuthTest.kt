/*
 * Checks the payment and WeChat sign-in channels from the Dart side: support queries, starting a
 * payment or authorization, and the callbacks WeChat delivers to the wxapi entry activities, which
 * come back as events on the matching event channel. Client apps are faked by installing packages
 * in the shadow package manager, and WeChat callbacks are replayed through the SDK's own
 * MMessageActV2 message so the entry activities parse them as they would a real one. Many replies
 * are compared by their values in order, so these tests depend on the key order of each reply map.
 * A class-wide security manager refuses network connections made from the vendor SDKs.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import com.draderen.draderen_flutter_app.wxapi.WXEntryActivity
import com.draderen.draderen_flutter_app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentAndWechatAuthTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = launchMainWithConsent().get().dart()
    }

    /**
     * Casts the reply's result to a map; an error or not-implemented reply makes this throw rather
     * than return.
     */
    private fun pay(method: String, args: Map<String, Any?>) = dart.call(PAY, method, args).result as Map<*, *>
    /**
     * Extra pairs follow payChannel in the argument map, so a later pair with the same key
     * replaces an earlier one.
     */
    private fun start(channel: String, vararg args: Pair<String, Any?>) = pay("startAppPayment", mapOf("payChannel" to channel, *args))
    private fun auth(method: String, args: Any? = null) = dart.call(AUTH, method, args).result as Map<*, *>
    /**
     * The preferences entry startAppPayment and startWechatAuth write the WeChat app id to; null
     * means nothing was stored.
     */
    private fun storedAppId() = app.getSharedPreferences("draderen_payment", Context.MODE_PRIVATE).getString("wechatAppId", null)

    private fun install(vararg packages: String) = packages.forEach {
        // Only com.tencent.mm goes through installWechatClient, which signs it with the
        // certificate the SDK checks; other packages are installed with a fixed signature.
        if (it == WECHAT_APP) installWechatClient()
        else shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it; signatures = arrayOf(Signature("3082")) })
    }

    /** Delivers [resp] to the entry activity the way WeChat calls back: through the SDK's message intent. */
    private inline fun <reified A : Activity> fromWechat(resp: BaseResp): A {
        // The bundle holds the response serialized by toBundle plus a token key entry, sent as the
        // SDK's message content.
        val extras = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        // The shadow records the activity start instead of running it, so the entry activity is
        // built from that recorded intent next.
        assertTrue(MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = A::class.java.name; bundle = extras; content = "wx"
        }))
        val activity = Robolectric.buildActivity(A::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Lets work posted while handling the callback, such as sending the event to Dart, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Every entry activity must finish after handling a callback, whatever the response type.
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun listenFresh(channel: String) {
        dart.listen(channel)
        // Listening can flush events kept from earlier callbacks, so they are cleared to leave
        // only what follows.
        dart.events[channel]?.clear()
    }

    private fun authEvent(resp: SendAuth.Resp): Map<*, *> {
        listenFresh(AUTH_EVENTS)
        fromWechat<WXEntryActivity>(resp)
        // single fails if the callback produced no event or more than one.
        return dart.eventsOf(AUTH_EVENTS).single() as Map<*, *>
    }

    /**
     * A complete camelCase pay payload; drop removes keys to build incomplete ones, e.g.
     * wechatPayload("sign") lacks sign.
     */
    private fun wechatPayload(vararg drop: String) = mapOf(
        "appId" to "wxPay", "partnerId" to "p1", "prepayId" to "wx_prepay", "nonceStr" to "n1", "timeStamp" to "1700000000", "sign" to "s1",
    ) - drop.toSet()

    @Test
    fun paymentSupportInfoReportsSdkAndClientPerChannel() {
        install(ALIPAY_APP)
        val wechat = pay("getPaymentSupportInfo", mapOf("payChannel" to "wechat"))
        // Only the Alipay package is installed, so WeChat reports its SDK flag true and the next
        // two flags false, while an unknown channel reports all three false.
        assertEquals(listOf("wechat", "android", true, false, false, "未检测到微信支付客户端"), wechat.values.toList())
        val alipay = pay("getPaymentSupportInfo", mapOf("payChannel" to "alipay"))
        // drop(2) skips the channel and platform values.
        assertEquals(listOf(true, true, true, "支付宝 环境已就绪"), alipay.values.drop(2))
        val other = pay("getPaymentSupportInfo", mapOf("payChannel" to "paypal"))
        assertEquals(listOf("paypal", "android", false, false, false, "当前构建尚未集成 支付 Android SDK"), other.values.toList())
    }

    @Test
    fun startAppPaymentRefusesWhatItCannotStart() {
        assertEquals(mapOf("status" to "failure", "payChannel" to "paypal", "message" to "暂不支持的支付渠道"), start("paypal"))
        // The client check comes before payload validation: with nothing installed even a complete
        // payload fails for the missing client.
        assertEquals("未检测到微信客户端", start("wechat", "paymentPayload" to wechatPayload())["message"])
        assertEquals("未检测到支付宝客户端", start("alipay", "paymentToken" to "app_id=1")["message"])
        install(WECHAT_APP, ALIPAY_APP)
        val missing = start("wechat", "paymentPayload" to wechatPayload("sign"))
        // With both clients present, a payload lacking sign fails validation and no app id is
        // stored.
        assertEquals(listOf("failure", "wechat", "服务端未返回完整的微信支付参数"), missing.values.toList())
        assertEquals(null, storedAppId())
        // Blank orderString and blank paymentToken both count as absent.
        val blank = start("alipay", "paymentPayload" to mapOf("orderString" to "  "), "paymentToken" to " ")
        assertEquals(listOf("failure", "alipay", "服务端未返回支付宝订单串"), blank.values.toList())
    }

    @Test
    fun wechatPayWithClientStoresAppIdAndCallsTheSdk() {
        install(WECHAT_APP)
        val reply = start("wechat", "paymentPayload" to wechatPayload(), "orderNo" to "O1")
        // The app id is stored before the SDK request, so it stays even though the launch fails.
        assertEquals("wxPay", storedAppId())
        // The SDK builds and sends the PayReq; without a running WeChat client sendReq reports not started.
        assertEquals(mapOf("status" to "failure", "payChannel" to "wechat", "message" to "微信支付拉起失败"), reply)
    }

    @Test
    fun alipayWithClientRunsPayTaskAndMapsItsStatus() {
        install(ALIPAY_APP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // past the SDK's 3 s double-request window
        // The blank orderString falls back to paymentToken, which is what reaches PayTask.
        val reply = start("alipay", "paymentPayload" to mapOf("orderString" to " "), "paymentToken" to "app_id=1&amp;biz_content=x")
        val raw = reply["raw"] as Map<*, *>
        // No Alipay client or network here: the SDK answers 4000, which maps to failure with its memo.
        assertEquals("4000", raw["resultStatus"])
        // The first three values are status, channel and the SDK's memo as message.
        assertEquals(listOf("failure", "alipay", raw["memo"]), reply.values.take(3))
        assertTrue(raw["memo"].toString().isNotBlank())
    }

    @Test
    fun wechatPayEntryTurnsTheCallbackIntoAnEventAndReplaysIt() {
        // commit writes synchronously, so the app id is in place before the entry activity handles
        // the callback.
        app.getSharedPreferences("draderen_payment", Context.MODE_PRIVATE).edit().putString("wechatAppId", "wxPay").commit()
        listenFresh(PAY_EVENTS)
        fromWechat<WXPayEntryActivity>(PayResp().apply { errCode = 0; extData = "O1" })
        val event = dart.eventsOf(PAY_EVENTS).single() as Map<*, *>
        // extData O1 is reported both as extData and as orderNo.
        assertEquals(listOf("wechat", "success", 0, "微信支付客户端返回成功，请等待服务端确认到账", "O1", "O1"),
            listOf(event["payChannel"], event["status"], event["errCode"], event["message"], event["extData"], event["orderNo"]))
        // A second MainActivity listening later gets the same event replayed, so the last pay
        // result is kept after its first delivery.
        val late = launchMainWithConsent().get().dart()
        late.listen(PAY_EVENTS)
        assertEquals(listOf(event), late.eventsOf(PAY_EVENTS))
    }

    @Test
    fun wechatPayStatusCodes() {
        app.getSharedPreferences("draderen_payment", Context.MODE_PRIVATE).edit().putString("wechatAppId", "wxPay").commit()
        // Each code runs on a fresh listen so every pass sees one event: -2 maps to cancel, -1
        // with errStr uses errStr as message, and -3 without errStr uses the default failure
        // message.
        val events = listOf(-2 to "", -1 to "sign error", -3 to "").map { (code, err) ->
            listenFresh(PAY_EVENTS)
            fromWechat<WXPayEntryActivity>(PayResp().apply { errCode = code; errStr = err })
            (dart.eventsOf(PAY_EVENTS).single() as Map<*, *>).let { it["status"] to it["message"] }
        }
        assertEquals(listOf("cancel" to "已取消微信支付", "failure" to "sign error", "failure" to "微信支付失败"), events)
    }

    @Test
    fun wechatAuthSupportAndStart() {
        assertEquals(listOf("android", true, false, false, "未检测到微信客户端"), auth("getWechatAuthSupportInfo").values.toList())
        assertEquals(mapOf("status" to "failure", "message" to "未检测到微信客户端"), auth("startWechatAuth", mapOf("appId" to "wxA", "state" to "s")))
        install(WECHAT_APP)
        assertEquals(listOf(true, true, "微信授权环境已就绪"), auth("getWechatAuthSupportInfo").values.drop(2))
        // A blank state is refused before anything is stored.
        assertEquals(mapOf("status" to "failure", "message" to "微信授权 state 不能为空"), auth("startWechatAuth", mapOf("appId" to "wxA", "state" to " ")))
        assertEquals(null, storedAppId())
        // The appId is trimmed before it is stored, and a started request replies pending.
        assertEquals("pending", auth("startWechatAuth", mapOf("appId" to " wxA ", "state" to "s1"))["status"])
        assertEquals("wxA", storedAppId())
    }

    @Test
    fun wechatEntryTurnsSignInIntoSuccessEvent() {
        val event = authEvent(SendAuth.Resp().apply { errCode = 0; code = "C1"; state = "S1" })
        // errStr is reported as an empty string when the response has none.
        assertEquals(mapOf("status" to "success", "errCode" to 0, "errStr" to "", "code" to "C1", "state" to "S1", "message" to "微信授权成功"), event)
    }

    @Test
    fun signInResponseMapping() {
        // User cancel maps to cancel even when a code is present.
        val cancel = authEvent(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; code = "C1" })
        assertEquals(listOf("cancel", "已取消微信授权"), listOf(cancel["status"], cancel["message"]))
        // errCode 0 with a blank code is still a failure, and the state is passed through.
        val noCode = authEvent(SendAuth.Resp().apply { errCode = 0; code = " "; state = "S1" })
        assertEquals(listOf("failure", "微信未返回授权 code", "S1"), listOf(noCode["status"], noCode["message"], noCode["state"]))
        // Other errors use errStr as the message when present and a default message otherwise.
        val denied = authEvent(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED; errStr = "denied" })
        assertEquals(listOf("failure", "denied"), listOf(denied["status"], denied["message"]))
        val plain = authEvent(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_COMM })
        assertEquals(listOf("failure", "微信授权失败"), listOf(plain["status"], plain["message"]))
        listenFresh(AUTH_EVENTS)
        // A response that is not a sign-in response still finishes the activity but sends no auth
        // event.
        fromWechat<WXEntryActivity>(SendMessageToWX.Resp().apply { errCode = 0 })
        assertEquals(emptyList<Any?>(), dart.eventsOf(AUTH_EVENTS))
    }

    @Test
    fun paymentChannelSpellings() {
        install(WECHAT_APP, ALIPAY_APP)
        // Channel names are trimmed and lowercased, and each of these four spellings must be
        // accepted; weixin is not.
        for (channel in listOf("wx", " WeChat ", "ALI", "Alipay ")) {
            assertEquals(true, pay("getPaymentSupportInfo", mapOf("payChannel" to channel))["supported"])
            val reply = start(channel)
            assertEquals(channel.trim().lowercase(), reply["payChannel"])
            assertTrue(reply["message"] != "暂不支持的支付渠道")
        }
        assertEquals("暂不支持的支付渠道", start("weixin")["message"])
        // A null channel is reported as unknown by the support query, while startAppPayment with
        // no channel echoes an empty one.
        assertEquals("unknown", pay("getPaymentSupportInfo", mapOf("payChannel" to null))["payChannel"])
        assertEquals(mapOf("status" to "failure", "payChannel" to "", "message" to "暂不支持的支付渠道"), pay("startAppPayment", mapOf()))
    }

    @Test
    fun payReqFieldAliasesPreferCamelCase() {
        install(WECHAT_APP)
        // Lowercase and snake-case aliases are read when the camelCase keys are absent; timestamp
        // may be a number.
        val lower = mapOf("appid" to "wxLower", "mch_id" to "p1", "prepayid" to "x", "noncestr" to "n", "timestamp" to 1700000000, "sign" to "s")
        start("wx", "paymentPayload" to lower)
        assertEquals("wxLower", storedAppId())
        // A camelCase key wins over its alias when both are present.
        start("wx", "paymentPayload" to lower + ("appId" to "wxCamel"))
        assertEquals("wxCamel", storedAppId())
        // A blank camelCase value falls back to the alias.
        start("wx", "paymentPayload" to lower + mapOf("appId" to " ", "appid" to "wxAgain"))
        assertEquals("wxAgain", storedAppId())
    }

    @Test
    fun alipayOrderStringPrecedence() {
        install(ALIPAY_APP)
        val missing = "服务端未返回支付宝订单串"
        // A present orderStringBase64 wins outright: blank after decoding, or undecodable, means no order string.
        assertEquals(missing, start("ali", "paymentPayload" to mapOf("orderStringBase64" to "ICA=", "payInfo" to "a=1"))["message"])
        // An undecodable orderStringBase64 overrides both orderString and paymentToken.
        assertEquals(missing, start("ali", "paymentPayload" to mapOf("orderStringBase64" to "A", "orderString" to "a=1"), "paymentToken" to "a=1")["message"])
        // Every alias blank or empty counts as no order string.
        assertEquals(missing, start("ali", "paymentPayload" to mapOf("orderString" to " ", "payInfo" to "", "alipayOrderString" to " ", "signedOrderInfo" to " "))["message"])
    }

    companion object {
        /**
         * Channel names must match those the app registers on the engine.
         */
        const val PAY = "com.draderen/app_payment/methods"
        const val PAY_EVENTS = "com.draderen/app_payment/events"
        const val AUTH = "com.draderen/wechat_auth/methods"
        const val AUTH_EVENTS = "com.draderen/wechat_auth/events"
        const val WECHAT_APP = "com.tencent.mm"
        const val ALIPAY_APP = "com.eg.android.AlipayGphone"

        /** The SDKs phone their servers (Alipay's H5 fallback, logs); no test may leave loopback, so their connects are refused. */
        @JvmStatic
        @BeforeClass
        fun refuseSdkNetwork() {
            // An already installed security manager is left in place.
            if (System.getSecurityManager() != null) return
            System.setSecurityManager(object : SecurityManager() {
                // All permission checks pass, so only connects are affected.
                override fun checkPermission(perm: Permission?) {}
                override fun checkPermission(perm: Permission?, context: Any?) {}
                override fun checkConnect(host: String?, port: Int, context: Any?) = checkConnect(host, port)
                override fun checkConnect(host: String?, port: Int) {
                    // A connect is refused only when some frame on the calling stack belongs to
                    // com.alipay or com.tencent code; other connects go through.
                    if (Thread.currentThread().stackTrace.any { it.className.startsWith("com.alipay.") || it.className.startsWith("com.tencent.") }) {
                        throw SecurityException("test: no network for $host")
                    }
                }
            })
        }
    }
}
