/*
 * Hosts the Flutter UI and connects it to native Android features: privacy-consent gating, a
 * launch splash overlay, carrier phone-number login, WeChat authorization, WeChat and Alipay app
 * payment, status-bar control and a few lifecycle helpers. onCreate either hands off to
 * PrivacyConsentActivity or installs the splash, and configureFlutterEngine registers every method
 * and event channel so Dart calls land in the handle* methods. Payment and WeChat auth handlers
 * check the installed app, the SDK classes on the classpath and the arguments in a fixed order,
 * and report most outcomes as result.success maps with a status and a message instead of
 * result.error. The splash fields are shared by showNativeSplashOverlay,
 * maybeDismissNativeSplashOverlay and dismissNativeSplashOverlay, which run on the main thread
 * through mainHandler and activity callbacks.
 */
package com.draderen.draderen_flutter_app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.alipay.sdk.app.PayTask
import com.netease.nertcflutter.NERtcLocalPreviewFactory
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the strings the Dart side uses exactly, or calls on that channel
     * get no handler.
     */
    companion object {
        private const val PUSH_METHOD_CHANNEL_NAME = "com.draderen/push/methods"
        private const val METHOD_CHANNEL_NAME = "com.draderen/device_auth/methods"
        private const val CARRIER_EVENT_CHANNEL_NAME = "com.draderen/device_auth/carrier_events"
        private const val PAYMENT_METHOD_CHANNEL_NAME = "com.draderen/app_payment/methods"
        private const val PAYMENT_EVENT_CHANNEL_NAME = "com.draderen/app_payment/events"
        private const val WECHAT_AUTH_METHOD_CHANNEL_NAME = "com.draderen/wechat_auth/methods"
        private const val WECHAT_AUTH_EVENT_CHANNEL_NAME = "com.draderen/wechat_auth/events"
        private const val APP_LIFECYCLE_METHOD_CHANNEL_NAME = "com.draderen/app_lifecycle/methods"
        /**
         * Request code passed to ensureReadPhonePermission and matched in
         * onRequestPermissionsResult; permission results that carry any other code are not
         * forwarded to the carrier manager.
         */
        private const val REQ_READ_PHONE_STATE = 9101
        /**
         * The splash lasts at least NATIVE_SPLASH_MIN_MS from onCreate and is force-removed
         * NATIVE_SPLASH_MAX_MS after it is shown. For example, a first frame at 800 ms removes it
         * near 2000 ms, a first frame at 3000 ms removes it at once, and no frame at all removes
         * it near 6000 ms.
         */
        private const val NATIVE_SPLASH_MIN_MS = 2000L
        private const val NATIVE_SPLASH_MAX_MS = 6000L
    }

    /**
     * Created in configureFlutterEngine and recreated by handleMethodCall if still null; the
     * carrier event channel attaches its sink to this same instance.
     */
    private var carrierManager: CarrierAuthManager? = null
    private var nativeCallBridge: NativeCallBridge? = null

    /**
     * Splash timers are posted to the main looper so they run on the UI thread, where views may be
     * removed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the overlay is attached; each splash method treats null as "already
     * dismissed".
     */
    private var nativeSplashOverlay: SplashLaunchView? = null
    /**
     * Wall-clock deadline before which a non-forced dismissal is refused; it stays 0 when the user
     * has just agreed, and in that case no overlay is shown.
     */
    private var nativeSplashMinUntilMs: Long = 0L
    /**
     * Prevents posting a second delayed dismissal while one is already pending.
     */
    private var nativeSplashDismissScheduled = false
    /**
     * Set once Flutter has drawn its first frame; non-forced dismissal requires it.
     */
    private var flutterFirstFrameRendered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without stored consent, the launch intent's extras, data and action are copied into the
        // consent intent so a deep link or push payload survives the consent screen. This activity
        // then finishes without building any UI.
        if (!DraderenPrivacyConsent.hasAgreed(this)) {
            val consentIntent = Intent(this, PrivacyConsentActivity::class.java).apply {
                intent?.extras?.let { putExtras(it) }
                setData(intent?.data)
                intent?.action?.let { action = it }
            }
            startActivity(consentIntent)
            // super.onCreate still runs before finish(), because an Activity that skips it fails
            // with SuperNotCalledException.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        // When started straight from the consent screen the splash is skipped and the window uses
        // the cream colour instead.
        val justAgreed = intent?.getBooleanExtra(PrivacyConsentActivity.EXTRA_PRIVACY_JUST_AGREED, false) == true
        if (!justAgreed) {
            // The deadline and splash background are set before super.onCreate so the window's
            // very first draw already shows the splash drawable.
            nativeSplashMinUntilMs = System.currentTimeMillis() + NATIVE_SPLASH_MIN_MS
            window.setBackgroundDrawable(SplashLaunchDrawable(this))
        }

        super.onCreate(savedInstanceState)

        if (justAgreed) {
            window.setBackgroundDrawableResource(R.color.privacy_cream)
            val cream = ContextCompat.getColor(this, R.color.privacy_cream)
            window.statusBarColor = cream
            window.navigationBarColor = cream
        } else {
            // The overlay then covers the Flutter view until the dismissal rules below are met.
            showNativeSplashOverlay()
        }

        val incomingIntent = intent
        val action = incomingIntent?.action
        val data = incomingIntent?.data
        val extras = incomingIntent?.extras
        Log.d("DraderenCallDiag", "[MainActivity] onCreate: action=$action, data=$data, extras=$extras")
        // Launch intents and later ones from onNewIntent both pass through
        // captureOfflinePushIntent.
        DraderenPushBridge.captureOfflinePushIntent(incomingIntent)
    }

    /**
     * Flutter calls this once its first frame is on screen, and only after that may the splash
     * leave through the non-forced path.
     */
    override fun onFlutterUiDisplayed() {
        super.onFlutterUiDisplayed()
        flutterFirstFrameRendered = true
        maybeDismissNativeSplashOverlay()
    }

    private fun showNativeSplashOverlay() {
        // Makes repeat calls harmless while an overlay is already showing.
        if (nativeSplashOverlay != null) return

        val overlay = SplashLaunchView(this).apply {
            // The high elevation and translationZ keep the overlay above the Flutter view, and
            // making it clickable and focusable stops touches from reaching the content
            // underneath.
            elevation = 1000f
            translationZ = 1000f
            isClickable = true
            isFocusable = true
        }

        window.addContentView(
            overlay,
            WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT),
        )
        nativeSplashOverlay = overlay
        overlay.bringToFront()

        val root = window.decorView as ViewGroup
        // Every global layout raises the overlay again, so views added later cannot draw over it.
        // The listener stays registered and does nothing once the field is null.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            nativeSplashOverlay?.bringToFront()
        }

        // Safety net: the forced dismissal skips both the first-frame check and the minimum-time
        // check.
        mainHandler.postDelayed({
            dismissNativeSplashOverlay(force = true)
        }, NATIVE_SPLASH_MAX_MS)
    }

    /**
     * Dismisses now if the minimum time has passed, or else posts one dismissal for the remaining
     * time. For example, if the deadline is T+2000 and this runs at T+800, remaining is 1200 and a
     * dismissal is posted 1200 ms later. At T+2500, remaining is -500 and the overlay is dismissed
     * immediately.
     */
    private fun maybeDismissNativeSplashOverlay() {
        if (nativeSplashDismissScheduled || nativeSplashOverlay == null) return
        val remaining = nativeSplashMinUntilMs - System.currentTimeMillis()
        if (remaining <= 0L) {
            dismissNativeSplashOverlay(force = false)
            return
        }
        nativeSplashDismissScheduled = true
        mainHandler.postDelayed({
            // The flag is cleared before dismissing so it always shows whether a timer is still
            // pending.
            nativeSplashDismissScheduled = false
            dismissNativeSplashOverlay(force = false)
        }, remaining)
    }

    /**
     * With force false, both the first-frame flag and the minimum deadline must be satisfied. The
     * field is nulled before the view is removed, so a later call, such as the maximum timer after
     * a normal dismissal, stops at the first check.
     */
    private fun dismissNativeSplashOverlay(force: Boolean) {
        if (nativeSplashOverlay == null) return
        if (!force && !flutterFirstFrameRendered) return
        if (!force && System.currentTimeMillis() < nativeSplashMinUntilMs) return
        nativeSplashOverlay?.let { overlay ->
            nativeSplashOverlay = null
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later getIntent() calls would keep returning the launch intent
        // instead of this one.
        setIntent(intent) // 更新 Activity 的 Intent
        val action = intent.action
        val data = intent.data
        val extras = intent.extras
        Log.d("DraderenCallDiag", "[MainActivity] onNewIntent: action=$action, data=$data, extras=$extras")
        DraderenPushBridge.captureOfflinePushIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.d("DraderenCallDiag", "[MainActivity] configureFlutterEngine")
        carrierManager = CarrierAuthManager(this)

        // The bridge is configured on this engine before the other channels are registered and is
        // kept in nativeCallBridge.
        NativeCallBridge(this).also {
            it.configure(flutterEngine)
            nativeCallBridge = it
        }

        // Only setHidden with a Boolean argument is handled here: true hides the status bar and
        // false shows it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.draderen/call_status_bar")
            .setMethodCallHandler { call, result ->
                if (call.method != "setHidden") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Any non-Boolean argument, including null, is rejected before the window is
                // touched.
                if (call.arguments !is Boolean) {
                    result.error("INVALID_ARGUMENT", "Expected a boolean", null)
                    return@setMethodCallHandler
                }

                val windowInsetsController =
                    WindowCompat.getInsetsController(window, window.decorView)
                if (call.arguments == true) {
                    windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
                } else {
                    windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
                }
                result.success(null)
            }

        // Each of the following channels forwards to a handler in this class or a helper object,
        // and the handler replies through the Result it is given.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                handleMethodCall(call, result)
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PAYMENT_METHOD_CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                handlePaymentMethodCall(call, result)
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_LIFECYCLE_METHOD_CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                handleAppLifecycleMethodCall(call, result)
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WECHAT_AUTH_METHOD_CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                handleWechatAuthMethodCall(call, result)
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, InstallReferrerBridge.CHANNEL)
            .setMethodCallHandler { call, result ->
                InstallReferrerBridge.handle(this, call, result)
            }

        DraderenPushBridge().configure(flutterEngine.dartExecutor.binaryMessenger)

        // Registers the preview factory under its VIEW_TYPE, so Dart can embed that view as a
        // platform view.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            NERtcLocalPreviewFactory.VIEW_TYPE,
            NERtcLocalPreviewFactory(flutterEngine.dartExecutor.binaryMessenger),
        )

        // Each stream handler gives its dispatcher the sink when Dart starts listening and null
        // when Dart cancels.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, PAYMENT_EVENT_CHANNEL_NAME)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    PaymentCallbackDispatcher.attachSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    PaymentCallbackDispatcher.attachSink(null)
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CARRIER_EVENT_CHANNEL_NAME)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // carrierManager was assigned earlier in this method, so the safe call only
                    // matters if it is later cleared.
                    carrierManager?.attachSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    carrierManager?.attachSink(null)
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, WECHAT_AUTH_EVENT_CHANNEL_NAME)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    WechatAuthCallbackDispatcher.attachSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    WechatAuthCallbackDispatcher.attachSink(null)
                }
            })
    }

    private fun handleWechatAuthMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Non-map arguments become null; startWechatAuth then treats appId and state as missing.
        val arguments = call.arguments as? Map<*, *>
        when (call.method) {
            "getWechatAuthSupportInfo" -> result.success(buildWechatAuthSupportInfo())
            "startWechatAuth" -> startWechatAuth(arguments, result)
            else -> result.notImplemented()
        }
    }

    private fun handleAppLifecycleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "moveTaskToBack" -> result.success(moveTaskToBack(true))
            "hasPrivacyConsent" -> result.success(DraderenPrivacyConsent.hasAgreed(this))
            "getInstallStoreCode" ->
                result.success(InstallStoreSource.resolve(packageManager, packageName))
            "copyPromoQrImage" ->
                PromoQrClipboard.copy(this, call.arguments as? ByteArray, result)
            "notifyPrivacyConsentGranted" -> {
                // markAgreed reports whether saving worked, and a false return becomes a
                // privacy_consent_save_failed error.
                if (DraderenPrivacyConsent.markAgreed(this)) {
                    result.success(null)
                } else {
                    result.error(
                        "privacy_consent_save_failed",
                        "无法保存隐私选择，请重试",
                        null,
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun buildWechatAuthSupportInfo(): Map<String, Any> {
        // supported needs both SDK classes on the classpath and the WeChat package installed. The
        // message uses the first failing condition, so a build without the SDK reports that even
        // when the app is also missing.
        val sdkIntegrated = isClassAvailable("com.tencent.mm.opensdk.openapi.WXAPIFactory") &&
            isClassAvailable("com.tencent.mm.opensdk.modelmsg.SendAuth\$Req")
        val appInstalled = isPackageInstalled("com.tencent.mm")
        val supported = sdkIntegrated && appInstalled

        return linkedMapOf(
            "platform" to "android",
            "sdkIntegrated" to sdkIntegrated,
            "appInstalled" to appInstalled,
            "supported" to supported,
            "message" to when {
                supported -> "微信授权环境已就绪"
                !sdkIntegrated -> "当前构建尚未集成微信开放平台 Android SDK"
                !appInstalled -> "未检测到微信客户端"
                else -> "微信授权环境暂不可用"
            }
        )
    }

    private fun startWechatAuth(arguments: Map<*, *>?, result: MethodChannel.Result) {
        // Checks run in this order: app installed, SDK classes present, appId, state. The first
        // check that fails replies with a failure or unsupported map through success, never
        // through result.error.
        if (!isPackageInstalled("com.tencent.mm")) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "message" to "未检测到微信客户端",
                )
            )
            return
        }

        if (
            !isClassAvailable("com.tencent.mm.opensdk.openapi.WXAPIFactory") ||
            !isClassAvailable("com.tencent.mm.opensdk.modelmsg.SendAuth\$Req")
        ) {
            result.success(
                linkedMapOf(
                    "status" to "unsupported",
                    "message" to "当前构建尚未集成微信开放平台 Android SDK"
                )
            )
            return
        }

        // A blank or missing appId is replaced by BuildConfig.WECHAT_APP_ID.
        val appId = arguments?.get("appId")?.toString()?.trim().orEmpty().ifBlank {
            BuildConfig.WECHAT_APP_ID
        }
        // state is trimmed and required; for example, "  " becomes "" and is rejected.
        val state = arguments?.get("state")?.toString()?.trim().orEmpty()
        if (appId.isBlank()) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "message" to "未配置微信 AppId"
                )
            )
            return
        }
        if (state.isBlank()) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "message" to "微信授权 state 不能为空"
                )
            )
            return
        }

        try {
            // The appId goes into the draderen_payment preferences under wechatAppId, the same key
            // launchWechat writes. apply() writes it asynchronously.
            getSharedPreferences("draderen_payment", MODE_PRIVATE)
                .edit()
                .putString("wechatAppId", appId)
                .apply()

            val api: IWXAPI = WXAPIFactory.createWXAPI(applicationContext, appId, true)
            // registerApp runs before isWXAppInstalled and sendReq so both use the appId
            // registered here.
            api.registerApp(appId)
            if (!api.isWXAppInstalled()) {
                result.success(
                    linkedMapOf(
                        "status" to "failure",
                        "message" to "未检测到微信客户端"
                    )
                )
                return
            }

            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = state
            // started only says whether the request was dispatched, so success maps to "pending".
            // The authorization result itself is not returned through this reply.
            val started = api.sendReq(req)

            result.success(
                linkedMapOf(
                    "status" to if (started) "pending" else "failure",
                    "message" to if (started) "已拉起微信授权，请在微信中确认" else "微信授权拉起失败"
                )
            )
        } catch (error: Throwable) {
            // Any exception, including a missing SDK class at runtime, becomes a failure map
            // carrying its message or a default text.
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "message" to (error.message ?: "微信授权拉起失败")
                )
            )
        }
    }

    override fun onDestroy() {
        // Before destruction the manager is told the permission was not granted, and its login is
        // cancelled.
        carrierManager?.onReadPhonePermissionResult(false)
        carrierManager?.cancelLogin()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_READ_PHONE_STATE) {
            // Only the first grant result is checked; an empty array, which Android returns when
            // the request is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            carrierManager?.onReadPhonePermissionResult(granted)
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Creates the manager on demand if configureFlutterEngine has not set one, so every
        // carrier call has an instance.
        val manager = carrierManager ?: CarrierAuthManager(this).also { carrierManager = it }
        when (call.method) {
            "isCarrierSdkAvailable" -> result.success(manager.isSdkOnClasspath())
            "initCarrierAuth" -> {
                val args = call.arguments as? Map<*, *>
                result.success(manager.init(args))
            }
            "checkCarrierEnv" -> result.success(manager.checkEnv())
            "hasCellularNetwork" -> result.success(manager.hasCellularNetwork())
            "ensureReadPhonePermission" -> {
                // The manager receives the Result itself, so this branch does not reply here; the
                // permission outcome later reaches it through onRequestPermissionsResult.
                manager.ensureReadPhonePermission(REQ_READ_PHONE_STATE, result)
            }
            "launchCarrierLogin" -> {
                val args = call.arguments as? Map<*, *>
                result.success(manager.launchLogin(args))
            }
            "preLoginCarrier" -> {
                val args = call.arguments as? Map<*, *>
                // preLogin runs on its own single-thread executor to keep it off the main thread.
                // Both outcomes are posted back with runOnUiThread because channel replies belong
                // on the main thread. shutdown() in finally lets the running task finish and then
                // releases the thread.
                val preLoginExecutor = Executors.newSingleThreadExecutor()
                preLoginExecutor.execute {
                    try {
                        val preLoginResult = manager.preLogin(args)
                        runOnUiThread {
                            result.success(preLoginResult)
                        }
                    } catch (error: Throwable) {
                        runOnUiThread {
                            result.error(
                                "CARRIER_PRELOGIN_FAILED",
                                error.message ?: "preLoginCarrier failed",
                                null,
                            )
                        }
                    } finally {
                        preLoginExecutor.shutdown()
                    }
                }
            }
            "resetCarrierSession" -> {
                manager.resetSession()
                result.success(true)
            }
            "cancelCarrierLogin" -> {
                manager.cancelLogin()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handlePaymentMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as? Map<*, *>
        // The channel is trimmed and lowercased once and serves both methods.
        val payChannel = resolvePaymentChannel(arguments)
        when (call.method) {
            "getPaymentSupportInfo" -> result.success(buildPaymentSupportInfo(payChannel))
            "startAppPayment" -> startAppPayment(payChannel, arguments, result)
            else -> result.notImplemented()
        }
    }

    private fun startAppPayment(
        payChannel: String,
        arguments: Map<*, *>?,
        result: MethodChannel.Result
    ) {
        // Each provider accepts two aliases; any other value, including "", gets a failure map
        // that echoes the channel.
        when (payChannel) {
            "wechat", "wx" -> launchWechat(arguments, result)
            "alipay", "ali" -> launchAlipay(arguments, result)
            else -> result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to "暂不支持的支付渠道"
                )
            )
        }
    }

    private fun launchAlipay(arguments: Map<*, *>?, result: MethodChannel.Result) {
        // Recomputed from the same arguments, so it equals the caller's value.
        val payChannel = resolvePaymentChannel(arguments)
        if (!isPackageInstalled("com.eg.android.AlipayGphone")) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to "未检测到支付宝客户端"
                )
            )
            return
        }

        if (!isClassAvailable("com.alipay.sdk.app.PayTask")) {
            result.success(
                linkedMapOf(
                    "status" to "unsupported",
                    "payChannel" to payChannel,
                    "message" to "当前构建尚未集成支付宝 App 支付 Android SDK"
                )
            )
            return
        }

        // A failed Base64 decode also yields "", so it is reported as a missing order string.
        val orderInfo = extractAlipayOrderInfo(arguments)
        if (orderInfo.isBlank()) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to "服务端未返回支付宝订单串"
                )
            )
            return
        }

        // payV2 runs on a single-use worker thread, and every reply is posted back through
        // runOnUiThread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val rawResult = PayTask(this).payV2(orderInfo, true)
                // The raw result is copied into a String-keyed map, dropping null keys, so it can
                // be sent to Dart as "raw".
                val payResult = linkedMapOf<String, String?>().apply {
                    if (rawResult != null) {
                        for ((key, value) in rawResult) {
                            if (key != null) {
                                put(key.toString(), value)
                            }
                        }
                    }
                }
                // Status mapping follows the listed codes; for example, "6001" gives cancel. A
                // missing resultStatus becomes "" and falls to failure, whose message is memo when
                // that is non-blank, or else a default text.
                val resultStatus = payResult["resultStatus"]?.toString().orEmpty()
                val status = when (resultStatus) {
                    "9000" -> "success"
                    "6004", "8000" -> "pending"
                    "6001" -> "cancel"
                    else -> "failure"
                }
                val message = when (resultStatus) {
                    "9000" -> "支付宝支付成功，请等待服务端确认到账"
                    "6004", "8000" -> "支付宝支付结果确认中，请稍后检查"
                    "6001" -> "已取消支付宝支付"
                    else -> payResult["memo"]?.toString().orEmpty().ifBlank { "支付宝支付失败" }
                }
                runOnUiThread {
                    result.success(
                        linkedMapOf(
                            "status" to status,
                            "payChannel" to payChannel,
                            "message" to message,
                            "raw" to payResult
                        )
                    )
                }
            } catch (error: Throwable) {
                // Exceptions are still reported through success with a failure status.
                runOnUiThread {
                    result.success(
                        linkedMapOf(
                            "status" to "failure",
                            "payChannel" to payChannel,
                            "message" to (error.message ?: "支付宝支付拉起失败")
                        )
                    )
                }
            } finally {
                executor.shutdown()
            }
        }
    }

    private fun launchWechat(arguments: Map<*, *>?, result: MethodChannel.Result) {
        val payChannel = resolvePaymentChannel(arguments)
        // Check order: app installed, SDK classes present, then the payload fields. The WeChat SDK
        // calls below go through reflection instead of the imported types.
        if (!isPackageInstalled("com.tencent.mm")) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to "未检测到微信客户端"
                )
            )
            return
        }

        if (
            !isClassAvailable("com.tencent.mm.opensdk.openapi.WXAPIFactory") ||
            !isClassAvailable("com.tencent.mm.opensdk.modelpay.PayReq")
        ) {
            result.success(
                linkedMapOf(
                    "status" to "unsupported",
                    "payChannel" to payChannel,
                    "message" to "当前构建尚未集成微信开放平台 Android SDK"
                )
            )
            return
        }

        val payload = extractPaymentPayload(arguments)
        // Each field accepts several key spellings and takes the first non-blank one. For example,
        // if partnerId is blank, partnerid, mchId and mch_id are tried in turn.
        val appId = pickMapString(payload, "appId", "appid")
        val partnerId = pickMapString(payload, "partnerId", "partnerid", "mchId", "mch_id")
        val prepayId = pickMapString(payload, "prepayId", "prepayid")
        val nonceStr = pickMapString(payload, "nonceStr", "noncestr")
        val timeStamp = pickMapString(payload, "timeStamp", "timestamp")
        val sign = pickMapString(payload, "sign")
        val packageValue = pickMapString(payload, "packageValue", "package", "packageExt")

        // Six fields are required. packageValue, signType and extData are optional and are only
        // set when non-blank.
        if (
            appId.isBlank() ||
            partnerId.isBlank() ||
            prepayId.isBlank() ||
            nonceStr.isBlank() ||
            timeStamp.isBlank() ||
            sign.isBlank()
        ) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to "服务端未返回完整的微信支付参数"
                )
            )
            return
        }

        try {
            // The same preferences key is written as in startWechatAuth, before the SDK is
            // touched.
            getSharedPreferences("draderen_payment", MODE_PRIVATE)
                .edit()
                .putString("wechatAppId", appId)
                .apply()

            val wxApiFactoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
            // The two-argument createWXAPI(Context, String) overload is looked up, and registerApp
            // is then found on the returned object's runtime class.
            val api = wxApiFactoryClass
                .getMethod("createWXAPI", Context::class.java, String::class.java)
                .invoke(null, applicationContext, appId)

            api.javaClass.getMethod("registerApp", String::class.java).invoke(api, appId)

            val payReqClass = Class.forName("com.tencent.mm.opensdk.modelpay.PayReq")
            // PayReq is built with its no-arg constructor and its fields are set by name. A blank
            // packageValue defaults to "Sign=WXPay", and a blank extData falls back to the
            // top-level orderNo.
            val req = payReqClass.getConstructor().newInstance()
            setFieldIfPresent(req, "appId", appId)
            setFieldIfPresent(req, "partnerId", partnerId)
            setFieldIfPresent(req, "prepayId", prepayId)
            setFieldIfPresent(req, "nonceStr", nonceStr)
            setFieldIfPresent(req, "timeStamp", timeStamp)
            setFieldIfPresent(req, "packageValue", packageValue.ifBlank { "Sign=WXPay" })
            setFieldIfPresent(req, "sign", sign)
            setFieldIfPresent(req, "signType", pickMapString(payload, "signType"))
            setFieldIfPresent(
                req,
                "extData",
                pickMapString(payload, "extData", "extdata").ifBlank {
                    arguments?.get("orderNo")?.toString()?.trim().orEmpty()
                },
            )

            // Uses the first public method named sendReq that takes one parameter. If none exists
            // or the call returns anything other than true, started is false and the reply is
            // failure.
            val started = api.javaClass.methods
                .firstOrNull { it.name == "sendReq" && it.parameterTypes.size == 1 }
                ?.invoke(api, req) == true

            result.success(
                linkedMapOf(
                    "status" to if (started) "pending" else "failure",
                    "payChannel" to payChannel,
                    "message" to if (started) "已拉起微信，请在微信中完成支付后返回确认到账" else "微信支付拉起失败"
                )
            )
        } catch (error: Throwable) {
            result.success(
                linkedMapOf(
                    "status" to "failure",
                    "payChannel" to payChannel,
                    "message" to (error.message ?: "微信支付拉起失败")
                )
            )
        }
    }

    private fun buildPaymentSupportInfo(payChannel: String): Map<String, Any> {
        // A blank channel is reported as "unknown" and falls to the else branch. For example, ""
        // gives Triple(false, false, ...), so supported is false and the message is the
        // missing-SDK text, because sdkIntegrated is checked first.
        val normalizedChannel = payChannel.ifBlank { "unknown" }
        val (sdkIntegrated, appInstalled, channelLabel) = when (normalizedChannel) {
            "wechat", "wx" -> Triple(
                isClassAvailable("com.tencent.mm.opensdk.openapi.WXAPIFactory") &&
                    isClassAvailable("com.tencent.mm.opensdk.modelpay.PayReq"),
                isPackageInstalled("com.tencent.mm"),
                "微信支付"
            )
            "alipay", "ali" -> Triple(
                isClassAvailable("com.alipay.sdk.app.PayTask"),
                isPackageInstalled("com.eg.android.AlipayGphone"),
                "支付宝"
            )
            else -> Triple(false, false, "支付")
        }

        val supported = sdkIntegrated && appInstalled
        return linkedMapOf(
            "payChannel" to normalizedChannel,
            "platform" to "android",
            "sdkIntegrated" to sdkIntegrated,
            "appInstalled" to appInstalled,
            "supported" to supported,
            "message" to when {
                supported -> "$channelLabel 环境已就绪"
                !sdkIntegrated -> "当前构建尚未集成 $channelLabel Android SDK"
                !appInstalled -> "未检测到${channelLabel}客户端"
                else -> "$channelLabel 环境暂不可用"
            }
        )
    }

    private fun resolvePaymentChannel(arguments: Map<*, *>?): String {
        // A missing key gives ""; for example, " WX " becomes "wx".
        return arguments?.get("payChannel")?.toString()?.trim()?.lowercase().orEmpty()
    }

    /**
     * A non-map payload gives an empty map. Keys are stringified and null keys dropped; if two
     * keys stringify alike, such as 1 and "1", toMap keeps the later entry.
     */
    private fun extractPaymentPayload(arguments: Map<*, *>?): Map<String, Any?> {
        val payload = arguments?.get("paymentPayload")
        return if (payload is Map<*, *>) {
            payload.entries
                .mapNotNull { entry ->
                    val key = entry.key?.toString() ?: return@mapNotNull null
                    key to entry.value
                }
                .toMap()
        } else {
            emptyMap()
        }
    }

    private fun extractAlipayOrderInfo(arguments: Map<*, *>?): String {
        val payload = extractPaymentPayload(arguments)
        // A non-blank orderStringBase64 takes priority; if decoding fails, "" is returned without
        // trying the other keys.
        val base64 = pickMapString(payload, "orderStringBase64")
        if (base64.isNotBlank()) {
            return runCatching {
                String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrDefault("")
        }

        // Otherwise the first non-blank of four payload keys is used, and then the top-level
        // paymentToken.
        val orderString = pickMapString(
            payload,
            "orderString",
            "payInfo",
            "alipayOrderString",
            "signedOrderInfo",
        ).ifBlank {
            arguments?.get("paymentToken")?.toString().orEmpty()
        }.trim()

        // HTML-escaped separators are undone only when no literal "&sign=" is present. For
        // example, "a=1&amp;b=2" becomes "a=1&b=2", while a string already containing "&sign=" is
        // returned untouched.
        if (orderString.contains("&amp;") && !orderString.contains("&sign=")) {
            return orderString.replace("&amp;", "&")
        }

        return orderString
    }

    private fun extractPaymentToken(arguments: Map<*, *>?): String {
        // A non-blank top-level paymentToken wins; otherwise the payload keys are tried in the
        // listed order.
        val direct = arguments?.get("paymentToken")?.toString()?.trim().orEmpty()
        if (direct.isNotBlank()) {
            return direct
        }

        val payload = extractPaymentPayload(arguments)
        return pickMapString(
            payload,
            "paymentToken",
            "payToken",
            "orderString",
            "alipayOrderString",
            "signedOrderInfo",
            "payInfo",
        )
    }

    /**
     * Values are stringified and trimmed, and the first non-blank one in key order wins, with ""
     * when none qualifies. For example, a numeric timestamp 12345 becomes "12345".
     */
    private fun pickMapString(
        map: Map<String, Any?>,
        vararg keys: String
    ): String {
        for (key in keys) {
            val value = map[key]?.toString()?.trim().orEmpty()
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    private fun setFieldIfPresent(target: Any, fieldName: String, value: String) {
        // Blank values are skipped so the target keeps its own default.
        if (value.isBlank()) return
        runCatching {
            // getField is tried first, which finds public fields including inherited ones. The
            // fallback getDeclaredField finds only fields declared on the class itself and makes
            // them accessible. Any failure, such as no such field or a wrong type, is silently
            // ignored.
            val field = runCatching {
                target.javaClass.getField(fieldName)
            }.getOrElse {
                target.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }
            }
            field.set(target, value)
        }
    }

    /**
     * Class.forName also initializes the class; any throwable counts as unavailable.
     */
    private fun isClassAvailable(className: String): Boolean {
        return runCatching {
            Class.forName(className)
            true
        }.getOrDefault(false)
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return runCatching {
            // From API 33 the PackageInfoFlags overload is used, and older releases use the int
            // flags overload. A lookup that throws, such as NameNotFoundException, yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                getPackageManager().getPackageInfo(packageName, 0)
            }
            true
        }.getOrDefault(false)
    }
}
