package com.draderen.draderen_flutter_app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A reply as the Dart side gets it: [result], [code, message, details], or null (not implemented). */
class Reply(val envelope: Any?) {
    val isError get() = envelope is List<*> && envelope.size == 3
    val notImplemented get() = envelope == null
    val result: Any? get() = (envelope as List<*>)[0]
    val errorCode: Any? get() = (envelope as List<*>)[0]

    override fun toString() = when {
        notImplemented -> "notImplemented"
        isError -> "error ${(envelope as List<*>).joinToString(", ")}"
        else -> "success $result"
    }
}

/** Plays the Dart side of the app's channels through the engine's messenger. */
class DartSide(private val executor: DartExecutor, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val events = mutableMapOf<String, MutableList<Any?>>()

    fun listen(channel: String) {
        executor.setDartMessageHandler(channel) { message, _ ->
            val event = (message as List<*>)[0]
            events.getOrPut(channel) { mutableListOf() }.add(event)
            onEvent(channel, event)
        }
        call(channel, "listen")
    }

    fun cancel(channel: String) {
        call(channel, "cancel")
    }

    fun eventsOf(channel: String): List<Any?> = events[channel].orEmpty()

    /** Delivers a call and runs the main looper, as Android would, until its reply arrives. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 15_000): Reply {
        var replied = false
        var envelope: Any? = null
        executor.sendFromDart(channel, MethodCall(method, arguments)) {
            envelope = it
            replied = true
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (replied || System.currentTimeMillis() > deadline) break
            Thread.sleep(5)
        }
        check(replied) { "no reply to $channel $method within $timeoutMs ms" }
        return Reply(envelope)
    }
}

/** Sets the install and update times that a device gives the app (Robolectric leaves them 0). */
fun setInstallTimes(firstInstallTime: Long, lastUpdateTime: Long = firstInstallTime) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
        this.firstInstallTime = firstInstallTime
        this.lastUpdateTime = lastUpdateTime
    }
}

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

/** Starts MainActivity as the launcher does, consent already given for this installation. */
fun launchMainWithConsent(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    setInstallTimes(1_700_000_000_000L)
    check(DraderenPrivacyConsent.markAgreed(RuntimeEnvironment.getApplication()))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun MainActivity.dart(onEvent: (String, Any?) -> Unit = { _, _ -> }) = DartSide(flutterEngine.dartExecutor, onEvent)

/** Installs a WeChat client package signed with WeChat's certificate, as the SDK's own check expects. */
fun installWechatClient() {
    val sdk = Reply::class.java.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
    val wechatCert = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
        PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(wechatCert)) })
}
