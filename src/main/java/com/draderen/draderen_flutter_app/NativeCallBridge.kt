/*
 * Connects one Flutter engine to NativeCallBridgeStore through two platform channels. The method
 * channel routes each Dart call by name into a store operation and answers it exactly once.
 * Unknown names get notImplemented. The event channel gives the store an event sink while Dart
 * listens and takes it away when Dart cancels. configure must run before Dart sends calls, and it
 * initializes the store with the application context first.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Same tag the store's logDiag writes under, so native call logs from both classes filter
 * together.
 */
private const val TAG_CALL_DIAG = "DraderenCallDiag"

class NativeCallBridge(private val activity: Activity) {
    fun configure(flutterEngine: FlutterEngine) {
        Log.d(TAG_CALL_DIAG, "[Android] NativeCallBridge.configure: activity=${activity.javaClass.simpleName}")
        // Runs before the channels exist, so the store has its context and notification channel
        // before any Dart call arrives.
        NativeCallBridgeStore.initialize(activity.applicationContext)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NativeCallBridgeStore.METHOD_CHANNEL_NAME)
            .setMethodCallHandler(this::handleMethodCall)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, NativeCallBridgeStore.EVENT_CHANNEL_NAME)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Attaching also flushes events the store queued while nobody was listening.
                    NativeCallBridgeStore.attachEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    // With no sink, later store events queue in pendingEvents until Dart listens
                    // again.
                    NativeCallBridgeStore.attachEventSink(null)
                }
            })
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG_CALL_DIAG, "[Android] NativeCallBridge.handleMethodCall: method=${call.method}")
        when (call.method) {
            "initialize" -> {
                NativeCallBridgeStore.initialize(activity.applicationContext)
                result.success(null)
            }

            "showIncomingCall" -> {
                // as? yields null when the arguments aren't a map; fromArguments decides whether a
                // usable payload results.
                val payload = NativeCallPayload.fromArguments(call.arguments as? Map<String, Any?>)
                // Short-circuits, so a null payload answers false without posting anything.
                val shown = payload != null && NativeCallBridgeStore.showIncomingCall(activity.applicationContext, payload)
                result.success(shown)
            }

            "setCallConnected" -> {
                val payload = NativeCallPayload.fromArguments(call.arguments as? Map<String, Any?>)
                // A missing payload still answers success(null), so Dart cannot tell it was
                // ignored.
                if (payload != null) {
                    NativeCallBridgeStore.setCallConnected(activity.applicationContext, payload)
                }
                result.success(null)
            }

            "endCall" -> {
                // Missing keys become null; a null callId makes the store clear whatever call is
                // active.
                val args = call.arguments as? Map<String, Any?>
                NativeCallBridgeStore.endCall(
                    activity.applicationContext,
                    args?.get("callId")?.toString(),
                    args?.get("reason")?.toString()
                )
                result.success(null)
            }

            "forceEndAllCalls" -> {
                val args = call.arguments as? Map<String, Any?>
                NativeCallBridgeStore.forceEndAllCalls(activity.applicationContext, args?.get("reason")?.toString())
                result.success(null)
            }

            "requestFullScreenIntentPermission" -> {
                NativeCallBridgeStore.requestFullScreenIntentPermission(activity)
                result.success(null)
            }

            "areFullScreenIntentEnabled" -> {
                // Answers true on versions below Android 14, where the store doesn't query the
                // system.
                result.success(NativeCallBridgeStore.canUseFullScreenIntent(activity))
            }

            else -> result.notImplemented()
        }
    }
}
