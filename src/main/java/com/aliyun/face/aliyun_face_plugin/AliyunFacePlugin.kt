/*
 * Connects a Flutter method channel to the ZIMFacade face-verification SDK on Android. Attaching
 * to the engine supplies the application context and registers the channel handler. The activity
 * callbacks track the current Activity, which verification needs in order to open its screen.
 * onMethodCall dispatches each call and installs the SDK lazily through ensureInstall before using
 * it, turning thrown failures into channel errors. Verification turns the Dart map into string
 * parameters, adds defaults and replies on the main thread once the SDK callback fires.
 */
package com.aliyun.face.aliyun_face_plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.face.api.ZIMCallback
import com.alipay.face.api.ZIMFacade
import com.alipay.face.api.ZIMFacadeBuilder
import com.alipay.face.api.ZIMResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class AliyunFacePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    companion object {
        private const val TAG = "AliyunFacePlugin"
        private const val CHANNEL = "aliyun_face_plugin"
        private const val KEY_CERTIFY_ID = "certifyId"
        private const val KEY_USE_MESSAGE_BOX = "ext_params_key_use_message_box"
        private const val KEY_LANGUAGE = "ext_params_key_languageFromApp"
        private const val KEY_USE_VIDEO = "ext_params_key_use_video"
    }

    private lateinit var channel: MethodChannel
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Marks that ZIMFacade.install has completed; only ensureInstall reads or sets it.
     */
    private val installed = AtomicBoolean(false)

    private var applicationContext: Context? = null
    /**
     * Null between detach and reattach, such as during a configuration change; while null, verify
     * answers NO_ACTIVITY.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops the channel from delivering calls to this instance after
        // detach.
        channel.setMethodCallHandler(null)
        applicationContext = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * SdkNotPresentException from ensureInstall becomes SDK_NOT_PRESENT with a hint, and any other
     * throwable is logged and reported as ALIYUN_FACE_ERROR; verify replies later from the SDK
     * callback instead of inside this call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isSdkPresent" -> result.success(isSdkPresent())
                "init" -> {
                    ensureInstall()
                    result.success(null)
                }
                "initWithOptions" -> {
                    // A non-map argument casts to null, which ensureInstallWithOptions treats the
                    // same as no options.
                    val options = call.arguments as? Map<String, String>
                    ensureInstallWithOptions(options)
                    result.success(null)
                }
                "getMetaInfos" -> {
                    ensureInstall()
                    val ctx = applicationContext
                    if (ctx == null) {
                        result.error("NO_CONTEXT", "Application context missing", null)
                        return
                    }
                    val metaInfos = ZIMFacade.getMetaInfos(ctx)
                    // A null SDK result becomes an empty string, and surrounding whitespace is
                    // trimmed.
                    result.success(metaInfos?.trim().orEmpty())
                }
                "setCustomUI" -> {
                    val config = call.arguments as? String
                    if (config.isNullOrBlank()) {
                        result.error("INVALID_ARGUMENT", "configuration is required", null)
                        return
                    }
                    ensureInstall()
                    // Replies with invokeSetCustomUI's boolean, which is false when reflection
                    // cannot reach or run the method.
                    result.success(invokeSetCustomUI(config))
                }
                "verify" -> handleVerify(call, result)
                else -> result.notImplemented()
            }
        } catch (notPresent: SdkNotPresentException) {
            result.error(
                "SDK_NOT_PRESENT",
                notPresent.message,
                mapOf("hint" to "请从实人认证控制台下载 Flutter SDK，将 aar 放入 third_party/aliyun_face_plugin/android/libs/"),
            )
        } catch (throwable: Throwable) {
            Log.e(TAG, "onMethodCall ${call.method} failed", throwable)
            result.error("ALIYUN_FACE_ERROR", throwable.message, null)
        }
    }

    /**
     * Keys are trimmed and blank keys dropped, and values become strings, with null becoming "".
     * For example {" certifyId ": "abc", "": "x", "ext_params_key_use_video": true} becomes
     * {"certifyId": "abc", "ext_params_key_use_video": "true"}. If two keys trim to the same text,
     * toMap keeps the last one.
     */
    private fun handleVerify(call: MethodCall, result: MethodChannel.Result) {
        val map = call.arguments as? Map<*, *>
        val normalizedParams = map?.entries?.mapNotNull { entry ->
            val key = entry.key?.toString()?.trim().orEmpty()
            if (key.isEmpty()) return@mapNotNull null
            key to (entry.value?.toString().orEmpty())
        }?.toMap() ?: emptyMap()

        // A missing or blank certifyId fails with INVALID_ARGUMENT before any install or SDK work.
        val certifyId = normalizedParams[KEY_CERTIFY_ID]?.trim().orEmpty()
        if (certifyId.isEmpty()) {
            result.error("INVALID_ARGUMENT", "certifyId is required in params", null)
            return
        }

        // Only exactly "true" or "false" parse, since the strict parse is case-sensitive; "TRUE",
        // "yes" or a missing key all give true.
        val useMessageBox = normalizedParams[KEY_USE_MESSAGE_BOX]
            ?.toBooleanStrictOrNull()
            ?: true

        // certifyId and the message-box flag go to verify as separate arguments, so they are
        // removed here; a caller-supplied language or video flag is kept, and otherwise "zh-CN"
        // and "false" are filled in.
        val sdkParams = HashMap(
            normalizedParams
                .filterKeys { it != KEY_CERTIFY_ID && it != KEY_USE_MESSAGE_BOX }
        )
        if (!sdkParams.containsKey(KEY_LANGUAGE)) {
            sdkParams[KEY_LANGUAGE] = "zh-CN"
        }
        if (!sdkParams.containsKey(KEY_USE_VIDEO)) {
            sdkParams[KEY_USE_VIDEO] = "false"
        }

        val currentActivity = activity
        if (currentActivity == null) {
            result.error("NO_ACTIVITY", "需要 Activity 上下文才能拉起刷脸页", null)
            return
        }

        ensureInstall()
        // Built from the Activity rather than the application context because verification opens a
        // screen.
        val faceService = ZIMFacadeBuilder.create(currentActivity)
        faceService.verify(
            certifyId,
            useMessageBox,
            sdkParams,
            object : ZIMCallback {
                override fun response(response: ZIMResponse?): Boolean {
                    // A null response is reported as code -1 with empty reason and messages.
                    val code = response?.code ?: -1
                    val reason = response?.reason.orEmpty()
                    val extInfo = response?.extInfo
                        ?.mapValues { entry -> toChannelValue(entry.value) }
                        ?: emptyMap<String, Any?>()
                    // Posting to the main looper means the Flutter reply is sent on the platform
                    // thread, whatever thread runs the callback.
                    mainHandler.post {
                        result.success(
                            mapOf(
                                "code" to code,
                                "reason" to reason,
                                "retCodeSub" to (extInfo["retCodeSub"]?.toString().orEmpty()),
                                "retMessageSub" to (response?.retMessageSub.orEmpty()),
                                "extInfo" to extInfo,
                                "bizData" to (extInfo["bizData"]?.toString().orEmpty()),
                            ),
                        )
                    }
                    return true
                }
            },
        )
    }

    /**
     * Loads the class by name, so an absent SDK yields false instead of an exception.
     */
    private fun isSdkPresent(): Boolean {
        return try {
            Class.forName("com.alipay.face.api.ZIMFacade")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * The SDK check runs on every call, even after install. install runs until it succeeds once;
     * if it throws, the flag stays false and the next call tries again.
     */
    private fun ensureInstall() {
        if (!isSdkPresent()) {
            throw SdkNotPresentException(
                "未检测到阿里云 ZIMFacade SDK。请从实人认证控制台下载 Flutter SDK，将 aar 拷贝到 third_party/aliyun_face_plugin/android/libs/ 后重新编译。",
            )
        }
        if (installed.get()) return
        val ctx = applicationContext ?: throw IllegalStateException("Application context missing")
        ZIMFacade.install(ctx)
        installed.set(true)
        Log.i(TAG, "ZIMFacade.install completed")
    }

    /**
     * The options are only logged and never reach the SDK.
     */
    private fun ensureInstallWithOptions(options: Map<String, String>?) {
        // 当前 SDK 仅提供 install(Context) 一种形式，自定义参数不会生效。
        if (!options.isNullOrEmpty()) {
            Log.w(TAG, "initWithOptions: 当前 SDK 仅支持 ZIMFacade.install(Context)，已忽略自定义参数")
        }
        ensureInstall()
    }

    private fun invokeSetCustomUI(configuration: String): Boolean {
        return try {
            // A static method is invoked with a null receiver. A missing method, or an exception
            // thrown inside it, surfaces as a ReflectiveOperationException and yields false, while
            // a null or non-Boolean return counts as true.
            val method = ZIMFacade::class.java.getMethod("setCustomUI", String::class.java)
            val value = method.invoke(null, configuration)
            (value as? Boolean) ?: true
        } catch (e: ReflectiveOperationException) {
            false
        }
    }

    /**
     * Reduces SDK values to types the channel codec carries. Null, booleans, numbers, strings and
     * byte arrays pass through unchanged. Maps get string keys and iterables become lists, both
     * converted recursively, and anything else becomes its toString. For example {1: [5, obj]}
     * becomes {"1": [5, obj.toString()]}.
     */
    private fun toChannelValue(value: Any?): Any? {
        return when (value) {
            null,
            is Boolean,
            is Number,
            is String,
            is ByteArray,
            -> value
            is Map<*, *> -> value.entries.associate { entry ->
                entry.key.toString() to toChannelValue(entry.value)
            }
            is Iterable<*> -> value.map { item -> toChannelValue(item) }
            else -> value.toString()
        }
    }

    /**
     * Lets onMethodCall tell a missing SDK apart from other failures.
     */
    private class SdkNotPresentException(message: String) : Exception(message)
}
