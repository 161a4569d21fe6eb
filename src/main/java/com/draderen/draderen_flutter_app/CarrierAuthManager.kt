/*
 * Bridges a Flutter app to a carrier one-tap phone-number login SDK that is reached only through
 * reflection, so the app runs whether or not the SDK classes are present. Flutter method calls
 * land on the public methods, which return plain maps. init must succeed before checkEnv,
 * preLogin, launchLogin or cancelLogin do anything, because each goes through ensureHelper. init
 * loads the helper class, builds one helper with a dynamic-proxy token listener, and pushes the
 * sdkInfo key. preLogin blocks on a latch until its proxy callback fires or a timeout passes.
 * launchLogin configures and opens the authorization page, and its outcome reaches Flutter later
 * as events posted on the main thread through the attached EventSink.
 */
package com.draderen.draderen_flutter_app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * One instance per activity; the activity supplies the context for SDK calls and is the target of
 * permission requests.
 */
internal class CarrierAuthManager(
    private val activity: FlutterActivity,
) {
    /**
     * Handler on the main looper, so emit always uses the EventSink on the main thread whatever
     * thread the SDK callback used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set true only after init finishes without throwing, and cleared by resetSession;
     * ensureHelper checks it so a half-built helper is never handed out.
     */
    private var initialized = false
    /**
     * The SDK helper instance, typed Any because its class is known only through reflection; init
     * reuses it when already set, so only resetSession forces a new one.
     */
    private var helper: Any? = null
    /**
     * Class chosen by init; it is set only there.
     */
    private var helperClass: Class<*>? = null
    /**
     * Proxy implementing the SDK token listener; it is created with the helper and registered
     * again through setAuthListener on every launchLogin.
     */
    private var tokenListenerProxy: Any? = null
    /**
     * Target for login events; while null, emit drops them.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Last normalized operator seen in a token callback; envResponse adds it by default as
     * "operator" when it is non-blank.
     */
    private var pendingOperator: String? = null
    /**
     * Binding from CARRIER_SDK_CANDIDATES whose helper class loaded; createHelper needs it to find
     * the listener class, so loadHelperClass must run first.
     */
    private var resolvedBinding: CarrierSdkBinding? = null
    /**
     * Arguments from the last init that passed the early checks, replayed by launchLogin so the
     * sdkInfo key is set again just before the page opens.
     */
    private var cachedInitArguments: Map<*, *>? = null
    /**
     * At most one Flutter result waiting for a permission answer; each one is answered exactly
     * once, either by onReadPhonePermissionResult or when a newer request replaces it.
     */
    private var pendingPhonePermissionResult: MethodChannel.Result? = null

    /**
     * Completes the pending permission request with the user's choice; with nothing pending it
     * returns without effect.
     */
    fun onReadPhonePermissionResult(granted: Boolean) {
        val result = pendingPhonePermissionResult ?: return
        // Cleared before replying, so a repeated callback cannot answer the same Result twice.
        pendingPhonePermissionResult = null
        result.success(
            mapOf(
                "granted" to granted,
                "message" to
                    if (granted) {
                        "已允许使用本机号码相关能力"
                    } else {
                        "未允许使用本机设备号码能力，无法一键登录"
                    },
            ),
        )
    }

    /**
     * Replies at once with granted true when READ_PHONE_STATE is held. Otherwise it stores result
     * and opens the system dialog, and the reply comes later only through
     * onReadPhonePermissionResult.
     */
    fun ensureReadPhonePermission(requestCode: Int, result: MethodChannel.Result) {
        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            result.success(mapOf("granted" to true))
            return
        }
        // 新请求到来时先结束上一次未完成的权限请求。
        pendingPhonePermissionResult?.success(
            mapOf(
                "granted" to false,
                "message" to "已取消上次设备权限请求",
            ),
        )
        // requestCode is passed through unchanged so the activity's permission callback can tell
        // this request from others.
        pendingPhonePermissionResult = result
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
    }

    /**
     * Reports cellular availability as the OR of three separate signals, each of which falls back
     * to false if its system call throws. Example: a ready SIM with no cellular network up and
     * mobile data off gives simReady true, so available is true.
     */
    fun hasCellularNetwork(): Map<String, Any> {
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val simReady =
            try {
                telephonyManager?.simState == TelephonyManager.SIM_STATE_READY
            } catch (_: SecurityException) {
                false
            }
        // Checks every network, not just the default one, so a cellular link counts even while
        // Wi-Fi is the default network.
        val cellularTransport =
            try {
                (connectivityManager?.allNetworks ?: emptyArray<Network>()).any { network ->
                    connectivityManager?.getNetworkCapabilities(network)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                }
            } catch (_: Exception) {
                false
            }
        val dataEnabled =
            try {
                // From API 26 this reads the mobile-data setting; older versions check whether a
                // data connection is up right now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    telephonyManager?.isDataEnabled == true
                } else {
                    telephonyManager?.dataState == TelephonyManager.DATA_CONNECTED
                }
            } catch (_: Exception) {
                false
            }
        val available = simReady || cellularTransport || dataEnabled
        return mapOf(
            "available" to available,
            "simReady" to simReady,
            "cellularTransport" to cellularTransport,
            "dataEnabled" to dataEnabled,
            "message" to
                if (available) {
                    "已检测到蜂窝网络"
                } else {
                    "本机没有蜂窝网络"
                },
        )
    }

    /**
     * Replaces the event target; passing null detaches it.
     */
    fun attachSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * Probes through loadHelperClass, which also caches the matching binding for a later init.
     */
    fun isSdkOnClasspath(): Map<String, Any> {
        val clazz = loadHelperClass()
        val available = clazz != null
        return mapOf(
            "available" to available,
            "message" to
                if (available) {
                    "已检测到运营商一键登录 SDK 主类"
                } else {
                    "未检测到运营商一键登录 Android SDK，请先集成官方 SDK"
                },
        )
    }

    /**
     * Checks the sdkInfo key and the SDK's presence before touching any state, so both early
     * failures leave earlier state as it was. On success the helper is created once and reused by
     * later calls, sdkInfo is applied, and initialized becomes true. Any throw becomes a failure
     * map carrying the throwable's message.
     */
    fun init(arguments: Map<*, *>?): Map<String, Any> {
        // Non-string values are turned into text with toString; null or whitespace-only counts as
        // missing.
        val sdkInfo = arguments?.get("sdkInfo")?.toString()?.trim().orEmpty()
        if (sdkInfo.isEmpty()) {
            return envResponse(
                success = false,
                available = false,
                message =
                    "未配置号码认证 SDK 密钥串：构建时需传入 --dart-define=CARRIER_AUTH_SDK_INFO=<密钥>。请到阿里云控制台「号码认证 → 号码认证方案管理」复制方案密钥（与「融合认证方案」不是同一套密钥，混用会导致预取号/授权页异常）。",
            )
        }

        val clazz = loadHelperClass()
            ?: return envResponse(
                success = false,
                available = false,
                message = "未检测到运营商一键登录 Android SDK，请先集成官方 SDK 后再初始化",
            )

        return try {
            val debugInit = (arguments?.get("debug") as? Boolean) == true
            // Must be set before createHelper runs, because maybeEnableCarrierReporter reads it;
            // when the helper already exists, the logger is not touched again.
            carrierReporterDebug = debugInit
            cachedInitArguments = arguments
            helperClass = clazz
            // ?: keeps an existing helper, so a second init neither builds a new instance nor
            // replaces tokenListenerProxy.
            helper = helper ?: createHelper(clazz).also { maybeEnableCarrierReporter(it) }
            applySdkInfo(arguments)
            // Set last, so if applySdkInfo throws, initialized keeps its previous value.
            initialized = true
            envResponse(
                success = true,
                available = true,
                message = "运营商一键登录 SDK 已初始化",
            )
        } catch (t: Throwable) {
            envResponse(
                success = false,
                available = false,
                message = t.message ?: "运营商一键登录 SDK 初始化失败",
            )
        }
    }

    /**
     * The SDK check result is reported as both success and available; a missing method counts as
     * unavailable, not as an error.
     */
    fun checkEnv(): Map<String, Any> {
        val instance = ensureHelper()
            ?: return envResponse(
                success = false,
                available = false,
                message = "运营商一键登录 SDK 未初始化",
            )

        return try {
            // 仅匹配无参且返回 boolean 的 checkEnvAvailable。
            val method =
                instance.javaClass.methods.firstOrNull {
                    it.name == "checkEnvAvailable" &&
                        it.parameterTypes.isEmpty() &&
                        it.returnType == Boolean::class.java
                }
            // A null or non-Boolean return also yields false.
            val available = (method?.invoke(instance) as? Boolean) == true
            envResponse(
                success = available,
                available = available,
                message =
                    if (available) {
                        "已检测到蜂窝网络，可尝试预取号"
                    } else {
                        "当前环境不满足运营商一键登录要求，请关闭 Wi‑Fi 并开启蜂窝网络"
                    },
                operator = pendingOperator,
            )
        } catch (t: Throwable) {
            envResponse(
                success = false,
                available = false,
                message = t.message ?: "运营商环境检测失败",
            )
        }
    }

    /**
     * Starts the SDK's pre-fetch and waits for its first callback, then returns success even when
     * the wait ran out. The phone hint comes from the callback payload or, failing that, from the
     * SIM's line number.
     */
    fun preLogin(arguments: Map<*, *>?): Map<String, Any> {
        val instance = ensureHelper()
            ?: return envResponse(
                success = false,
                available = false,
                message = "运营商一键登录 SDK 未初始化",
            )

        // A missing or non-number timeoutMs falls back to 5000 ms; fractional numbers are
        // truncated by toInt.
        val timeoutMs = (arguments?.get("timeoutMs") as? Number)?.toInt() ?: 5_000
        return try {
            // The listener interface is loaded through the helper's own class loader, so the proxy
            // implements the same interface type that the helper's methods declare.
            val cl = instance.javaClass.classLoader
                ?: return envResponse(
                    success = false,
                    available = false,
                    message = "运营商 SDK ClassLoader 异常，请确认 AAR 已打入 APK",
                )
            val listenerClazz =
                runCatching {
                    Class.forName(
                        PRE_LOGIN_LISTENER_CLASS,
                        false,
                        cl,
                    )
                }.getOrNull()
                ?: return envResponse(
                    success = false,
                    available = false,
                    message = "无法加载 $PRE_LOGIN_LISTENER_CLASS",
                )
            // Count of one: the first onTokenSuccess or onTokenFailed releases the wait, and later
            // calls have no effect on it.
            val latch = CountDownLatch(1)
            // One-slot arrays let the handler pass values back to this method from the callback
            // thread.
            val phoneHolder = arrayOfNulls<String>(1)
            val accelerateEchoHolder = arrayOfNulls<String>(1)
            val preLoginProxy =
                Proxy.newProxyInstance(
                    listenerClazz.classLoader,
                    arrayOf(listenerClazz),
                    PreLoginWarmupHandler(latch, phoneHolder, accelerateEchoHolder),
                )

            // Exact signature (int, listener), where int is the primitive type, so a method
            // declaring Integer does not match here.
            val accelParams = arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, listenerClazz)
            // Tried in order: an exact match on either name first, then any (int, interface)
            // overload whose interface the proxy implements.
            val accelerateMethod =
                findPublicMethodByExactParams(instance.javaClass, "accelerateLoginPage", accelParams)
                    ?: findPublicMethodByExactParams(instance.javaClass, "accelerateVerify", accelParams)
                    ?: findAccelerateByAssignableListener(instance.javaClass, "accelerateLoginPage", preLoginProxy)
                    ?: findAccelerateByAssignableListener(instance.javaClass, "accelerateVerify", preLoginProxy)
            if (accelerateMethod == null) {
                return envResponse(
                    success = false,
                    available = false,
                    message = "当前 SDK 未暴露预取号方法，请检查 SDK 版本",
                    operator = pendingOperator,
                    started = false,
                )
            }

            // 参数形如 (int, PreLoginResultListener)。
            accelerateMethod.invoke(instance, timeoutMs, preLoginProxy)

            // Waits timeoutMs plus 2000 ms, clamped to 2000..12000 ms, blocking the calling
            // thread. Example: 5000 gives 7000 ms, 15000 gives 12000, and 0 gives 2000. The
            // boolean from await is ignored, so a timeout and a callback lead to the same success
            // reply.
            latch.await((timeoutMs + 2_000L).coerceIn(2_000, 12_000), TimeUnit.MILLISECONDS)

            // Only numbers that normalize to 11 digits count as a hint.
            val phoneFromPrelogin =
                phoneHolder[0]?.let { normalizeMainlandMobile11(it) }
            val hintPhone = phoneFromPrelogin ?: tryReadLine1Number()

            envResponse(
                success = true,
                available = true,
                message = "运营商预取号已启动，请继续拉起授权页",
                operator = pendingOperator,
                started = true,
                hintPhone = hintPhone,
                accelerateEcho = accelerateEchoHolder[0],
            )
        } catch (t: Throwable) {
            envResponse(
                success = false,
                available = false,
                message = t.message ?: "运营商预取号失败",
                operator = pendingOperator,
            )
        }
    }

    /**
     * Requires init and READ_PHONE_STATE. It returns started true once getLoginToken returns, and
     * the login outcome arrives later as an event from TokenResultHandler.
     */
    fun launchLogin(arguments: Map<*, *>?): Map<String, Any> {
        val auth = ensureHelper() ?: return mapOf(
            "success" to false,
            "started" to false,
            "message" to "运营商一键登录 SDK 未初始化",
        )
        val ctx = activity
        // 拉起授权页前需已授予「电话状态」权限。
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return mapOf(
                "success" to false,
                "started" to false,
                "needsReadPhonePermission" to true,
                "message" to "尚未获得「电话状态」权限，无法唤起运营商授权页。请点击「重新检测运营商环境」或先授予权限。",
            )
        }
        // Same 5000 ms default and truncation as preLogin.
        val timeoutMs = (arguments?.get("timeoutMs") as? Number)?.toInt() ?: 5_000

        return try {
            // The builder config from applyAuthUiConfigFromSdk is set after the older single
            // setters. A throw from it aborts the launch with its message, while errors inside
            // applyLoginPageBehaviorFlags are swallowed.
            applySdkInfo(cachedInitArguments)
            applyUiConfig(auth, arguments)
            applyAuthUiConfigFromSdk(auth, arguments)
            applyLoginPageBehaviorFlags(auth)

            // Skipped when no listener proxy exists; the lookup first takes any one-argument
            // setAuthListener, then one whose parameter accepts the proxy class.
            tokenListenerProxy?.let { cb ->
                val setAuthListenerMethod =
                    findMethod(auth.javaClass, "setAuthListener", 1)
                        ?: auth.javaClass.methods.firstOrNull {
                            it.name == "setAuthListener" &&
                                it.parameterTypes.size == 1 &&
                                it.parameterTypes[0].isAssignableFrom(cb.javaClass)
                        }
                setAuthListenerMethod?.invoke(auth, cb)
            }
            // Called only for its side effects; its result and any error are ignored.
            invokeCheckEnvAvailableNoArg(auth)

            val method =
                findGetLoginTokenPublicMethod(auth.javaClass, ctx)
                    ?: return mapOf(
                        "success" to false,
                        "started" to false,
                        "message" to "当前 SDK 未找到 getLoginToken(Context,int|long)，请检查官方 SDK 版本",
                    )

            // The second parameter decides the boxed type: a Long for long or Long, otherwise an
            // Int for int or Integer. Example: timeoutMs 5000 against getLoginToken(Context, long)
            // is passed as 5000L.
            val typeParam = method.parameterTypes[1]
            val numeric: Number =
                if (typeParam == java.lang.Long.TYPE || typeParam == java.lang.Long::class.java) {
                    timeoutMs.toLong()
                } else {
                    timeoutMs
                }
            method.invoke(auth, ctx, numeric)

            mapOf(
                "success" to true,
                "started" to true,
                "message" to "运营商授权页已拉起",
            )
        } catch (t: Throwable) {
            mapOf(
                "success" to false,
                "started" to false,
                "message" to (t.message ?: "拉起运营商授权页失败"),
            )
        }
    }

    /**
     * Closes the page with the first of three no-argument methods the helper has; only that one is
     * called, and any error is swallowed.
     */
    fun cancelLogin() {
        val auth = ensureHelper() ?: return
        try {
            invokeFirstAvailable(
                auth,
                listOf(
                    MethodCandidate("quitLoginPage"),
                    MethodCandidate("hideLoginLoading"),
                    MethodCandidate("closeAuthPageReturnBack"),
                ),
            )
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * cancelLogin runs first because it needs the helper that is cleared next. After this,
     * ensureHelper returns null until init runs again and builds a new helper and listener.
     */
    fun resetSession() {
        cancelLogin()
        helper = null
        tokenListenerProxy = null
        pendingOperator = null
        initialized = false
    }

    /**
     * Returns the helper only after a successful init.
     */
    private fun ensureHelper(): Any? {
        if (!initialized) return null
        return helper
    }

    /**
     * Tries the cached binding first, then goes through CARRIER_SDK_CANDIDATES in order and caches
     * the first whose helper class loads. When none load, the cache is cleared so availability is
     * never reported from an old binding.
     */
    private fun loadHelperClass(): Class<*>? {
        resolvedBinding?.let { binding ->
            val clazz = runCatching { Class.forName(binding.helperClass) }.getOrNull()
            if (clazz != null) return clazz
        }
        for (binding in CARRIER_SDK_CANDIDATES) {
            val clazz = runCatching { Class.forName(binding.helperClass) }.getOrNull()
            if (clazz != null) {
                resolvedBinding = binding
                return clazz
            }
        }
        resolvedBinding = null
        return null
    }

    /**
     * Relies on resolvedBinding being set by an earlier loadHelperClass. It builds the token
     * listener proxy, stores it for later registration, and calls the first public two-parameter
     * getInstance statically with the application context and that proxy. A missing method or a
     * null instance throws, which init reports as failure.
     */
    private fun createHelper(clazz: Class<*>): Any {
        val binding = resolvedBinding
            ?: error("未解析到号码认证 SDK 绑定，请检查 android/app/libs 内 AAR 与 CARRIER_SDK_CANDIDATES 配置")
        // Loaded without running static initializers, through the helper class's loader so the
        // types match.
        val listenerClass = Class.forName(binding.listenerClass, false, clazz.classLoader)
        val listener = Proxy.newProxyInstance(
            listenerClass.classLoader,
            arrayOf(listenerClass),
            TokenResultHandler(),
        )
        tokenListenerProxy = listener

        val creator = clazz.methods.firstOrNull {
            it.name == "getInstance" && it.parameterTypes.size == 2
        } ?: error("未找到 PhoneNumberAuthHelper.getInstance(..) 方法")

        return creator.invoke(null, activity.applicationContext, listener)
            ?: error("PhoneNumberAuthHelper.getInstance(..) 返回为空")
    }

    /**
     * Copied from the debug argument on each init.
     */
    private var carrierReporterDebug: Boolean = false

    /**
     * Runs only when debug is on: it fetches the reporter and turns its logger on. A missing
     * method or any error leaves logging unchanged.
     */
    private fun maybeEnableCarrierReporter(helperInstance: Any) {
        if (!carrierReporterDebug) return
        try {
            val getReporter = findMethod(helperInstance.javaClass, "getReporter", 0) ?: return
            val reporter = getReporter.invoke(helperInstance) ?: return
            findMethod(reporter.javaClass, "setLoggerEnable", 1)?.invoke(reporter, true)
        } catch (_: Throwable) {
            // 忽略
        }
    }

    /** 将 sdkInfo 写入 SDK 的 setAuthSDKInfo。 */
    private fun applySdkInfo(arguments: Map<*, *>?) {
        // Does nothing before a helper exists or when sdkInfo is blank; only the trimmed length is
        // logged, never the value.
        val auth = helper ?: return
        val sdkInfo = arguments?.get("sdkInfo")?.toString()?.trim().orEmpty()
        if (sdkInfo.isEmpty()) return
        android.util.Log.d(TAG_CARRIER_DIAG, "setAuthSDKInfo: trimmed length=${sdkInfo.length}")
        findMethod(auth.javaClass, "setAuthSDKInfo", 1)?.invoke(auth, sdkInfo)
    }

    /**
     * Builds the page config through the SDK's builder class and hands it to setAuthUIConfig.
     * Every step is required: a missing method or any error is logged and rethrown as
     * IllegalStateException with a user-facing message, which launchLogin returns as its failure
     * message.
     */
    private fun applyAuthUiConfigFromSdk(helperInstance: Any, arguments: Map<*, *>?) {
        val cl = helperInstance.javaClass.classLoader
            ?: error("无法加载号码认证授权页配置")

        try {
            val cfgBuilderClazz =
                Class.forName("com.mobile.auth.gatewayauth.AuthUIConfig\$Builder", false, cl)
            val cfgBuilder = cfgBuilderClazz.getConstructor().newInstance()

            // The agreement link comes from userAgreementUrl when it is non-blank, otherwise from
            // a fixed default.
            val userAgreementUrl =
                arguments?.get("userAgreementUrl")?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "https://app.site.example/app/terms.html"

            val setAppPrivacyOne = cfgBuilderClazz.getMethod("setAppPrivacyOne", String::class.java, String::class.java)
            val setAppPrivacyTwo = cfgBuilderClazz.getMethod("setAppPrivacyTwo", String::class.java, String::class.java)
            setAppPrivacyOne.invoke(cfgBuilder, "《隐私政策》", "https://app.site.example/app/privacy.html")
            setAppPrivacyTwo.invoke(cfgBuilder, "《用户协议》", userAgreementUrl)

            val privacyChecked = (arguments?.get("privacyCheckedByDefault") as? Boolean) == true
            // Boolean::class.java and Int::class.java are the primitive boolean and int types, so
            // getMethod finds only setters declared with primitives.
            val setPrivacyState = cfgBuilderClazz.getMethod("setPrivacyState", Boolean::class.java)
            // Builder setters are expected to return the builder; a null return is raised as an
            // error and ends up in the catch below.
            setPrivacyState.invoke(cfgBuilder, privacyChecked) ?: error("Required value was null.")

            val setPrivacyAlertIsNeedShow =
                cfgBuilderClazz.getMethod("setPrivacyAlertIsNeedShow", Boolean::class.java)
            setPrivacyAlertIsNeedShow.invoke(cfgBuilder, false) ?: error("Required value was null.")

            // Fixed offset and text size values are passed straight to the builder.
            val setPrivacyOffsetB = cfgBuilderClazz.getMethod("setPrivacyOffsetY_B", Int::class.java)
            setPrivacyOffsetB.invoke(cfgBuilder, 186) ?: error("Required value was null.")

            val setPrivacyTextSize = cfgBuilderClazz.getMethod("setPrivacyTextSizeDp", Int::class.java)
            setPrivacyTextSize.invoke(cfgBuilder, 16) ?: error("Required value was null.")

            val create = cfgBuilderClazz.getMethod("create")
            val authUiConfig = create.invoke(cfgBuilder) ?: error("Required value was null.")

            val setAuthUiConfig = findMethod(helperInstance.javaClass, "setAuthUIConfig", 1)
                ?: error("号码认证 SDK 不支持授权页配置")
            setAuthUiConfig.invoke(helperInstance, authUiConfig)
        } catch (t: Throwable) {
            android.util.Log.e(TAG_CARRIER_DIAG, "号码认证授权页配置失败", t)
            throw IllegalStateException("号码认证授权页配置失败，请使用其他方式登录", t)
        }
    }

    /**
     * Sets optional page flags. Each call is skipped if the helper lacks the method, but the first
     * one that throws stops the rest.
     */
    private fun applyLoginPageBehaviorFlags(helperInstance: Any) {
        try {
            findMethod(helperInstance.javaClass, "userControlAuthPageCancel", 0)?.invoke(helperInstance)
            findMethod(helperInstance.javaClass, "setAuthPageUseDayLight", 1)?.invoke(helperInstance, true)
            findMethod(helperInstance.javaClass, "keepAuthPageLandscapeFullSreen", 1)?.invoke(helperInstance, true)
            findMethod(helperInstance.javaClass, "keepAllPageHideNavigationBar", 0)?.invoke(helperInstance)
            findMethod(helperInstance.javaClass, "expandAuthPageCheckedScope", 1)?.invoke(helperInstance, true)
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Applies the older per-setting privacy setters, each only if present; setPrivacyTwo runs only
     * when userAgreementUrl is non-blank. Unlike applyLoginPageBehaviorFlags, this has no catch,
     * so a throwing setter aborts launchLogin.
     */
    private fun applyUiConfig(helperInstance: Any, arguments: Map<*, *>?) {
        val privacyChecked = (arguments?.get("privacyCheckedByDefault") as? Boolean) == true
        findMethod(helperInstance.javaClass, "setAuthCheckboxHidden", 1)?.invoke(helperInstance, false)
        findMethod(helperInstance.javaClass, "setAuthCheckboxCheckedState", 1)?.invoke(helperInstance, privacyChecked)
        findMethod(helperInstance.javaClass, "keepAllPageHideNavigationBar", 0)?.invoke(helperInstance)
        invokeFirstAvailable(
            helperInstance,
            listOf(
                MethodCandidate("setPrivacyOne", listOf("隐私政策", "https://app.site.example/app/privacy.html")),
                MethodCandidate("setPrivacyOne", listOf("《隐私政策》", "https://app.site.example/app/privacy.html")),
            ),
        )
        arguments?.get("userAgreementUrl")?.toString()?.takeIf { it.isNotBlank() }?.let { userAgreementUrl ->
            invokeFirstAvailable(
                helperInstance,
                listOf(
                    MethodCandidate("setPrivacyTwo", listOf("用户协议", userAgreementUrl)),
                    MethodCandidate("setPrivacyTwo", listOf("《用户协议》", userAgreementUrl)),
                ),
            )
        }
    }

    /**
     * Matches on name and parameter count only, over public methods including inherited ones. When
     * several overloads have that count, the choice follows getMethods order, which the JDK does
     * not specify.
     */
    private fun findMethod(type: Class<*>, name: String, argCount: Int): Method? {
        return type.methods.firstOrNull {
            it.name == name && it.parameterTypes.size == argCount
        }
    }

    /** 优先 `resultCode`，否则沿用 `code`。 */
    private fun resolveSdkBizCode(payload: Map<String, String>): String =
        payload["resultCode"]?.takeIf { it.isNotBlank() } ?: payload["code"].orEmpty()

    /**
     * Prefers a non-blank "token", then "accessToken", then an empty string.
     */
    private fun resolveAccessToken(payload: Map<String, String>): String =
        payload["token"]?.takeIf { it.isNotBlank() } ?: payload["accessToken"].orEmpty()

    /**
     * Prefers a non-blank "msg", then "message", then an empty string.
     */
    private fun resolveSdkMessage(payload: Map<String, String>): String =
        payload["msg"]?.takeIf { it.isNotBlank() } ?: payload["message"].orEmpty()

    /**
     * Answers the Object methods a proxy receives using identity, so each proxy equals only
     * itself. It returns null for any other method so the handler goes on to its own dispatch.
     */
    private fun dispatchObjectMethod(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
        if (method.declaringClass != Any::class.java) return null
        return when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.firstOrNull()
            "toString" -> "CarrierAuth@" + System.identityHashCode(proxy)
            else -> null
        }
    }

    /**
     * Same lookup as checkEnv but without the return-type check; errors are swallowed.
     */
    private fun invokeCheckEnvAvailableNoArg(helperInstance: Any) {
        try {
            helperInstance.javaClass.methods.firstOrNull {
                it.name == "checkEnvAvailable" && it.parameterTypes.isEmpty()
            }?.invoke(helperInstance)
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Picks the getLoginToken whose first parameter accepts the given context's class and whose
     * second is int, long or one of their wrappers.
     */
    private fun findGetLoginTokenPublicMethod(clazz: Class<*>, context: Context): Method? =
        clazz.methods.firstOrNull { m ->
            if (m.name != "getLoginToken" || m.parameterTypes.size != 2) return@firstOrNull false
            val p0 = m.parameterTypes[0]
            val p1 = m.parameterTypes[1]
            val secondOk =
                p1 == java.lang.Integer.TYPE || p1 == java.lang.Integer::class.java ||
                    p1 == java.lang.Long.TYPE || p1 == java.lang.Long::class.java
            secondOk && p0.isAssignableFrom(context.javaClass)
        }

    /**
     * Uses exact array equality, so primitive and wrapper parameter types count as different.
     */
    private fun findPublicMethodByExactParams(
        startClass: Class<*>,
        name: String,
        parameterTypes: Array<Class<*>>,
    ): Method? =
        startClass.methods.firstOrNull { m ->
            m.name == name && m.parameterTypes.contentEquals(parameterTypes)
        }

    /**
     * Fallback match: a primitive int followed by an interface the listener proxy implements,
     * which also covers declarations that name a super-interface.
     */
    private fun findAccelerateByAssignableListener(
        startClass: Class<*>,
        name: String,
        listenerProxy: Any,
    ): Method? =
        startClass.methods.firstOrNull { m ->
            m.name == name &&
                m.parameterTypes.size == 2 &&
                m.parameterTypes[0] == Int::class.javaPrimitiveType &&
                m.parameterTypes[1].isInterface &&
                m.parameterTypes[1].isAssignableFrom(listenerProxy.javaClass)
        }

    /**
     * Invokes the first candidate that has a compatible method and returns its result, or null
     * when none match. Exceptions thrown by the invoked method are not caught here.
     */
    private fun invokeFirstAvailable(target: Any, candidates: List<MethodCandidate>): Any? {
        for (candidate in candidates) {
            val method = findCompatibleMethod(target.javaClass, candidate.name, candidate.arguments)
            if (method != null) {
                return method.invoke(target, *candidate.arguments.toTypedArray())
            }
        }
        return null
    }

    /**
     * Needed because the arguments arrive boxed in a List, so a true argument's class is
     * java.lang.Boolean; isPrimitiveWrapperMatch lets it fit a boolean parameter.
     */
    private fun findCompatibleMethod(type: Class<*>, name: String, args: List<Any>): Method? {
        return type.methods.firstOrNull {
            it.name == name &&
                it.parameterTypes.size == args.size &&
                it.parameterTypes.zip(args).all { (parameterType, arg) ->
                    parameterType.isAssignableFrom(arg.javaClass) ||
                        isPrimitiveWrapperMatch(parameterType, arg.javaClass)
                }
        }
    }

    /**
     * Only five primitive types are mapped; a parameter of any other primitive type never matches.
     */
    private fun isPrimitiveWrapperMatch(parameterType: Class<*>, argType: Class<*>): Boolean {
        return when (parameterType) {
            Int::class.javaPrimitiveType -> argType == Int::class.javaObjectType
            Boolean::class.javaPrimitiveType -> argType == Boolean::class.javaObjectType
            Long::class.javaPrimitiveType -> argType == Long::class.javaObjectType
            Float::class.javaPrimitiveType -> argType == Float::class.javaObjectType
            Double::class.javaPrimitiveType -> argType == Double::class.javaObjectType
            else -> false
        }
    }

    /**
     * Builds the shared reply map. Blank operator, hintPhone and accelerateEcho values are left
     * out, while started appears whenever it is non-null, including false. operator defaults to
     * pendingOperator.
     */
    private fun envResponse(
        success: Boolean,
        available: Boolean,
        message: String,
        operator: String? = pendingOperator,
        started: Boolean? = null,
        hintPhone: String? = null,
        accelerateEcho: String? = null,
    ): Map<String, Any> {
        val map = mutableMapOf<String, Any>(
            "success" to success,
            "available" to available,
            "message" to message,
        )
        operator?.takeIf { it.isNotBlank() }?.let { map["operator"] = it }
        if (started != null) map["started"] = started
        hintPhone?.takeIf { it.isNotBlank() }?.let { map["hintPhone"] = it }
        accelerateEcho?.takeIf { it.isNotBlank() }?.let { map["accelerateEcho"] = it }
        return map
    }

    /**
     * Posted rather than called directly so the sink is always used on the main thread; the sink
     * is read when the post runs, so a sink detached in between drops the event.
     */
    private fun emit(payload: Map<String, Any?>) {
        mainHandler.post {
            eventSink?.success(payload)
        }
    }

    /**
     * Handler for the pre-fetch listener proxy; it fills the holders and releases the latch for
     * preLogin.
     */
    private inner class PreLoginWarmupHandler(
        private val latch: CountDownLatch,
        private val phoneHolder: Array<String?>,
        private val accelerateEchoHolder: Array<String?>,
    ) : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
            dispatchObjectMethod(proxy, method, args)?.let { return it }

            when (method.name) {
                "onTokenSuccess" -> {
                    val raw = args?.getOrNull(0)?.toString().orEmpty().trim()
                    // Only the first non-empty success payload is kept, cut to
                    // ACCELERATE_CALLBACK_MAX_LEN characters.
                    if (accelerateEchoHolder[0] == null && raw.isNotEmpty()) {
                        accelerateEchoHolder[0] = raw.take(ACCELERATE_CALLBACK_MAX_LEN)
                    }
                    if (phoneHolder[0] == null) {
                        extractFullMobileFromPreloginJson(raw)?.let { phoneHolder[0] = it }
                    }
                    latch.countDown()
                }
                "onTokenFailed" -> {
                    // A failure also releases the wait and leaves the holders unchanged.
                    latch.countDown()
                }
            }
            // Returns null for every listener method.
            return null
        }
    }

    /**
     * Handler behind tokenListenerProxy; it turns each SDK token callback into an event map for
     * Flutter.
     */
    private inner class TokenResultHandler : InvocationHandler {
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {
            dispatchObjectMethod(proxy, method, args)?.let { return it }

            val raw = args?.firstOrNull()?.toString().orEmpty()
            val payload = parseSdkPayload(raw)
            when (method.name) {
                "onTokenSuccess" -> {
                    // Logs only the payload length and the code, never the token.
                    android.util.Log.d(
                        TAG_CARRIER_DIAG,
                        "TokenResultListener.onTokenSuccess len=${raw.length} code=${payload["resultCode"].orEmpty()
                            .ifBlank { payload["code"].orEmpty() }}",
                    )
                    emit(buildSuccessEvent(payload))
                }
                "onTokenFailed" -> {
                    android.util.Log.d(
                        TAG_CARRIER_DIAG,
                        "TokenResultListener.onTokenFailed len=${raw.length} code=${payload["resultCode"].orEmpty()
                            .ifBlank { payload["code"].orEmpty() }}",
                    )
                    emit(buildFailureEvent(payload))
                }
            }
            return null
        }
    }

    /**
     * Looks for an 11-digit mobile number, first in the top-level keys in candidateKeys order,
     * then inside a "data" object. A value whose digits don't form such a number is skipped, for
     * example one with asterisks in place of digits.
     */
    private fun extractFullMobileFromPreloginJson(raw: String): String? {
        val trimmed = raw.trim()
        // Anything not shaped like a JSON object returns null without parsing.
        if (trimmed.isEmpty() || !trimmed.startsWith('{')) return null
        val candidateKeys = listOf("number", "phone", "mobile", "phoneNumber", "maskNumber")
        try {
            val obj = JSONObject(raw)
            for (k in candidateKeys) {
                val v = obj.optString(k).trim().takeIf { it.isNotEmpty() } ?: continue
                normalizeMainlandMobile11(v)?.let { return it }
            }
            obj.optJSONObject("data")?.let { data ->
                for (k in candidateKeys) {
                    val v = data.optString(k).trim().takeIf { it.isNotEmpty() } ?: continue
                    normalizeMainlandMobile11(v)?.let { return it }
                }
            }
        } catch (_: Throwable) {
            // fall through
        }
        // Parses again into a flat string map and checks the same top-level keys; a payload that
        // failed JSON parsing becomes a map holding only "msg", so no key matches there.
        val fallback = parseSdkPayload(raw)
        for (k in candidateKeys) {
            fallback[k]?.trim()?.takeIf { it.isNotEmpty() }?.let { v ->
                normalizeMainlandMobile11(v)?.let { return it }
            }
        }
        return null
    }

    /**
     * Keeps only the digits, then accepts 11 digits starting with 1, or 13 digits starting with
     * 861 with the leading 86 removed. Example: "+86 130-1234-5678" gives "8613012345678", which
     * becomes "13012345678"; anything else returns null.
     */
    private fun normalizeMainlandMobile11(s: String): String? {
        val digits = s.filter { it.isDigit() }
        if (digits.length == 11 && digits.startsWith("1")) return digits
        if (digits.length == 13 && digits.startsWith("861")) {
            val rest = digits.substring(2)
            if (rest.length == 11 && rest.startsWith("1")) return rest
        }
        return null
    }

    /**
     * Returns null without READ_PHONE_STATE, when the line number is blank, when it doesn't
     * normalize, or when reading it throws.
     */
    private fun tryReadLine1Number(): String? {
        val perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
        if (perm != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val num = tm.line1Number
            if (!num.isNullOrBlank()) normalizeMainlandMobile11(num) else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Flattens a JSON object into string values, with nested objects and arrays turned into their
     * JSON text by optString. Blank input gives an empty map; anything that isn't a JSON object,
     * including a JSON array, is wrapped as a map with only the "msg" key.
     */
    private fun parseSdkPayload(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key ->
                    put(key, json.optString(key))
                }
            }
        } catch (_: Throwable) {
            mapOf(JSON_KEY_MSG to raw)
        }
    }

    /**
     * authPageOpened needs a blank token, so an event is authTokenSuccess exactly when a non-blank
     * token is present, and authInfo otherwise. Example: a code equal to resultCodeStartAuthPage
     * with no token reports the page opening as authInfo.
     */
    private fun buildSuccessEvent(payload: Map<String, String>): Map<String, Any?> {
        val accessToken = resolveAccessToken(payload)
        val sdkCode = resolveSdkBizCode(payload)
        val operator = normalizeOperator(payload["operator"] ?: payload["vendorName"])
        // A non-blank operator is remembered so later env replies carry it.
        if (!operator.isNullOrBlank()) pendingOperator = operator
        val sdkMsg = resolveSdkMessage(payload)
        val authPageOpened =
            sdkCode.isNotBlank() && sdkCode == resultCodeStartAuthPage && accessToken.isBlank()
        val isLoginSuccess = accessToken.isNotBlank() && !authPageOpened

        return mapOf(
            "type" to if (isLoginSuccess) "authTokenSuccess" else "authInfo",
            "accessToken" to accessToken,
            "requestId" to (payload["requestId"] ?: ""),
            "operator" to operator,
            "code" to sdkCode.ifBlank { payload["resultCode"] },
            "message" to sdkMsg,
        )
    }

    /**
     * Classifies a failure as authPageCancelled when the code is one of the SDK's cancel codes,
     * contains "cancel" in any case, or the message contains a cancel phrase; otherwise it is
     * authError.
     */
    private fun buildFailureEvent(payload: Map<String, String>): Map<String, Any?> {
        // The code falls back to an empty string; the message falls back to a fixed failure text
        // when msg and message are both blank.
        val sdkCode = resolveSdkBizCode(payload).ifBlank { payload["resultCode"].orEmpty() }
        val sdkMsg = resolveSdkMessage(payload).ifBlank {
            payload["msg"].orEmpty().ifBlank { "运营商一键登录失败" }
        }
        val operator = normalizeOperator(payload["operator"] ?: payload["vendorName"])
        if (!operator.isNullOrBlank()) pendingOperator = operator
        // 除取消码外，也按消息内容识别用户取消。
        val cancelledByContent =
            sdkMsg.lowercase().run {
                contains("取消") ||
                    contains("用户取消") ||
                    contains("user cancel")
            }
        val isCancelled =
            isUserCancellationCode(sdkCode) ||
                sdkCode.contains("cancel", ignoreCase = true) ||
                cancelledByContent
        android.util.Log.w(TAG_CARRIER_DIAG, "auth failure: code=$sdkCode, msg=$sdkMsg")
        return mapOf(
            "type" to if (isCancelled) "authPageCancelled" else "authError",
            "code" to sdkCode,
            "message" to sdkMsg,
            "requestId" to (payload["requestId"] ?: ""),
            "operator" to operator,
        )
    }

    /**
     * A blank code is rejected first because each constant is empty when its SDK field can't be
     * read, and an empty code would otherwise match it.
     */
    private fun isUserCancellationCode(code: String): Boolean {
        if (code.isBlank()) return false
        return code == resultCodeUserCancel ||
            code == resultCodeUserSwitch ||
            code == resultCodeUserControlCancelByBtn ||
            code == resultCodeUserControlCancelByKey
    }

    /**
     * Trims and uppercases the value, then maps anything containing one of three groups of markers
     * to CMCC, CUCC or CTCC; other values come back uppercased. Example: " mobile " becomes
     * "MOBILE", then "CMCC". Blank input gives null.
     */
    private fun normalizeOperator(raw: String?): String? {
        val value = raw?.trim()?.uppercase().orEmpty()
        if (value.isBlank()) return null
        return when {
            "CMCC" in value || "MOBILE" in value || "移动" in value -> "CMCC"
            "CUCC" in value || "UNICOM" in value || "联通" in value -> "CUCC"
            "CTCC" in value || "TELECOM" in value || "电信" in value -> "CTCC"
            else -> value
        }
    }

    /**
     * Class and field names used for reflection, plus result codes read lazily from the SDK.
     */
    private companion object {
        private const val RESULT_CODE_CLASS = "com.mobile.auth.gatewayauth.ResultCode"

        const val PRE_LOGIN_LISTENER_CLASS = "com.mobile.auth.gatewayauth.PreLoginResultListener"

        /**
         * Tag shared by all diagnostic logs in this class.
         */
        private const val TAG_CARRIER_DIAG = "DraderenCarrierDiag"

        /** 预取号回调回显的最大截断长度。 */
        private const val ACCELERATE_CALLBACK_MAX_LEN = 128

        const val JSON_KEY_MSG = "msg"
        const val JSON_KEY_RESULT_CODE = "resultCode"
        const val JSON_KEY_TOKEN = "token"
        const val JSON_KEY_REQUEST_ID = "requestId"
        const val JSON_KEY_OPERATOR = "operator"
        const val JSON_KEY_VENDOR = "vendorName"

        /**
         * loadHelperClass tries these bindings in list order, and the first whose helper class
         * loads wins.
         */
        val CARRIER_SDK_CANDIDATES =
            listOf(
                // 号码认证 SDK：getInstance(Context, TokenResultListener)。
                CarrierSdkBinding(
                    helperClass = "com.mobile.auth.gatewayauth.PhoneNumberAuthHelper",
                    listenerClass = "com.mobile.auth.gatewayauth.TokenResultListener",
                ),
            )

        /**
         * Read once from the SDK's ResultCode class on first use; if the class or field is missing
         * or empty, the fixed fallback code is used instead.
         */
        private val resultCodeStartAuthPage: String by lazy {
            runCatching {
                Class.forName(RESULT_CODE_CLASS).getField("CODE_START_AUTHPAGE_SUCCESS").get(null)?.toString().orEmpty()
            }.getOrDefault("").ifBlank { "600001" }
        }

        /**
         * Each of these is empty when its field can't be read, which isUserCancellationCode guards
         * against.
         */
        private val resultCodeUserCancel: String by lazy { lookupResultCode("CODE_ERROR_USER_CANCEL") }

        private val resultCodeUserSwitch: String by lazy { lookupResultCode("CODE_ERROR_USER_SWITCH") }

        private val resultCodeUserControlCancelByBtn: String by lazy {
            lookupResultCode("CODE_ERROR_USER_CONTROL_CANCEL_BYBTN")
        }

        private val resultCodeUserControlCancelByKey: String by lazy {
            lookupResultCode("CODE_ERROR_USER_CONTROL_CANCEL_BYKEY")
        }

        /**
         * Uses Class.forName with this class's loader; any failure, including a null field value,
         * gives an empty string.
         */
        private fun lookupResultCode(fieldName: String): String =
            runCatching {
                Class.forName(RESULT_CODE_CLASS).getField(fieldName).get(null)?.toString()?.trim().orEmpty()
            }.getOrDefault("")
    }
}
