/*
 * Registers two Flutter method channels. The first answers getPushToken with an FCM token fetched
 * on a background thread. The second hands Dart a pending NIM offline-push click.
 * captureOfflinePushIntent reads the session id and type from a launching intent and stores them
 * in NimClickStore under its lock. getOfflinePushClickData takes that entry and clears it in one
 * step, so each captured click is returned once, and a newer capture overwrites one that was never
 * read. configure must run with the engine's messenger before Dart calls either channel.
 */
package com.draderen.draderen_flutter_app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit

/** FCM 令牌与 NIM 离线推送点击 MethodChannel */
class DraderenPushBridge {
  fun configure(messenger: BinaryMessenger) {
    MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handle)
    MethodChannel(messenger, NIM_CLICK_CHANNEL).setMethodCallHandler(::handleNimClick)
  }

  private fun handle(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getPushToken" -> Thread {
        val token = fetchFcmToken()
        Handler(Looper.getMainLooper()).post { result.success(token) }
      }.start()
      else -> result.notImplemented()
    }
  }

  private fun handleNimClick(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getOfflinePushClickData" -> {
        val pending = synchronized(NimClickStore.lock) {
          // Reading and clearing under the same lock means a capture running at the same time is
          // neither lost nor returned twice. The value is null when nothing is pending.
          NimClickStore.pending.also { NimClickStore.pending = null }
        }
        result.success(pending)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Reflective, so builds without Firebase return "". Blocks the calling thread for up to 8
   * seconds, so it runs off the main thread. Any failure, timeout included, yields "".
   */
  private fun fetchFcmToken(): String {
    return try {
      val messagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
      val getInstance = messagingClass.getMethod("getInstance")
      val instance = getInstance.invoke(null)
      val getToken = messagingClass.getMethod("getToken")
      val task = getToken.invoke(instance)
      val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
      val await = tasksClass.getMethod(
        "await",
        Class.forName("com.google.android.gms.tasks.Task"),
        Long::class.javaPrimitiveType,
        TimeUnit::class.java,
      )
      // Tasks.await throws on timeout or task failure. The catch below turns either case into "".
      val awaited = await.invoke(null, task, 8L, TimeUnit.SECONDS)
      (awaited as String?)?.trim().orEmpty()
    } catch (e: Throwable) {
      Log.w(TAG, "FCM token unavailable: ${e.message}")
      ""
    }
  }

  companion object {
    private const val CHANNEL = "com.draderen/push/methods"
    private const val NIM_CLICK_CHANNEL = "com.draderen/push/nim_click"
    private const val TAG = "DraderenPush"
    const val EXTRA_SESSION_ID = "sessionId"
    const val EXTRA_SESSION_TYPE = "sessionType"

    /** 从 NIM 离线推送点击唤起 App 时，将会话标识缓存供 Dart 读取 */
    fun captureOfflinePushIntent(intent: Intent?) {
      // Both extras must be non-blank after trimming. If either one is missing, the existing
      // pending click is left unchanged.
      if (intent == null) return
      val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)?.trim().orEmpty()
      val sessionType = intent.getStringExtra(EXTRA_SESSION_TYPE)?.trim().orEmpty()
      if (sessionId.isEmpty() || sessionType.isEmpty()) return
      synchronized(NimClickStore.lock) {
        // linkedMapOf keeps sessionId ahead of sessionType, and Dart receives the pair as a map.
        NimClickStore.pending = linkedMapOf(
          EXTRA_SESSION_ID to sessionId,
          EXTRA_SESSION_TYPE to sessionType,
        )
      }
      Log.i(TAG, "captured offline push click sessionId=$sessionId sessionType=$sessionType")
    }
  }
}
