/*
 * Keeps the single active native call and drives its notification, incoming-call screen and
 * Flutter events. Dart calls and performUserAction move currentCall through INCOMING, CONNECTING
 * and CONNECTED, or clear it. Each change tells IncomingCallService what to show, and most also
 * finish the registered IncomingCallActivity. emit sends events for Dart straight to the attached
 * sink, or queues them until attachEventSink supplies one. showIncomingCall and setCallConnected
 * call initialize themselves, so they work even before the bridge is configured.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.CopyOnWriteArrayList

object NativeCallBridgeStore {
    /**
     * Flutter platform channels connect only when both sides use identical names.
     */
    const val METHOD_CHANNEL_NAME = "com.draderen/call_native_bridge/methods"
    const val EVENT_CHANNEL_NAME = "com.draderen/call_native_bridge/events"

    /**
     * These are the only action strings performUserAction acts on; any other value is ignored.
     */
    const val ACTION_ACCEPT = "accept"
    const val ACTION_DECLINE = "decline"

    const val EXTRA_CALL_ID = "draderen_call_id"
    const val EXTRA_HANDLE = "draderen_call_handle"
    const val EXTRA_DISPLAY_NAME = "draderen_call_display_name"
    const val EXTRA_AVATAR_URL = "draderen_call_avatar_url"
    const val EXTRA_HAS_VIDEO = "draderen_call_has_video"

    /**
     * Volatile so a write on one thread is seen on others; each state change replaces the whole
     * payload through copy.
     */
    @Volatile
    var currentCall: NativeCallPayload? = null

    private var appContext: Context? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Set and cleared by the activity itself through registerIncomingActivity and
     * unregisterIncomingActivity.
     */
    private var incomingActivity: IncomingCallActivity? = null
    /**
     * Keeps queued events in emission order; flushPendingEvents drains it first in, first out.
     */
    private val pendingEvents = CopyOnWriteArrayList<Map<String, Any?>>()

    /**
     * For example, callId=a and reason=b log as "[Android] endCall: callId=a, reason=b"; empty
     * details add no suffix.
     */
    private fun logDiag(message: String, details: Map<String, Any?> = emptyMap()) {
        val suffix = if (details.isEmpty()) {
            ""
        } else {
            details.entries.joinToString(prefix = ": ", separator = ", ") { "${it.key}=${it.value}" }
        }
        Log.d("DraderenCallDiag", "[Android] $message$suffix")
    }

    fun initialize(context: Context) {
        // Keeps the application context, so the stored reference doesn't depend on any one
        // activity.
        appContext = context.applicationContext
        logDiag("NativeCallBridgeStore.initialize", mapOf("package" to context.packageName))
        IncomingCallService.ensureNotificationChannel(context.applicationContext)
    }

    fun attachEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
        // A null sink leaves the queue untouched, since the flush returns early.
        flushPendingEvents()
    }

    fun registerIncomingActivity(activity: IncomingCallActivity) {
        incomingActivity = activity
        logDiag("registerIncomingActivity", mapOf("activity" to activity.javaClass.simpleName))
    }

    fun unregisterIncomingActivity(activity: IncomingCallActivity) {
        // Identity check, so an older screen unregistering late can't clear a newer one that
        // registered after it.
        if (incomingActivity === activity) {
            incomingActivity = null
        }
        logDiag("unregisterIncomingActivity", mapOf("activity" to activity.javaClass.simpleName))
    }

    fun showIncomingCall(context: Context, payload: NativeCallPayload): Boolean {
        initialize(context)
        logDiag(
            "showIncomingCall",
            mapOf(
                "callId" to payload.callId,
                "handle" to payload.handle,
                "displayName" to payload.displayName,
                "hasVideo" to payload.hasVideo
            )
        )
        // The state is forced to INCOMING whatever state the caller's payload carried.
        currentCall = payload.copy(state = NativeCallState.INCOMING)
        IncomingCallService.showIncoming(context.applicationContext, currentCall!!)
        // Always true here; false only comes from the bridge when it had no payload.
        return true
    }

    fun setCallConnecting(context: Context, callId: String?) {
        // With no active call there is nothing to move to connecting.
        val active = currentCall ?: return
        // A null or blank id matches any active call. For example, with active "a", the id "b" is
        // ignored but null proceeds.
        if (!callId.isNullOrBlank() && active.callId != callId) {
            logDiag(
                "setCallConnecting ignored mismatched call",
                mapOf("callId" to callId, "activeCallId" to active.callId)
            )
            return
        }
        logDiag("setCallConnecting", mapOf("callId" to (callId ?: active.callId)))
        currentCall = active.copy(state = NativeCallState.CONNECTING)
        IncomingCallService.showConnecting(context.applicationContext, currentCall!!)
        finishIncomingActivity()
    }

    fun setCallConnected(context: Context, payload: NativeCallPayload) {
        initialize(context)
        logDiag("setCallConnected", mapOf("callId" to payload.callId, "displayName" to payload.displayName))
        // Unlike setCallConnecting, this doesn't check ids and replaces whatever call is active
        // with the given payload.
        currentCall = payload.copy(state = NativeCallState.CONNECTED)
        IncomingCallService.showConnected(context.applicationContext, currentCall!!)
        finishIncomingActivity()
    }

    fun endCall(context: Context, callId: String?, reason: String?) {
        val active = currentCall
        logDiag(
            "endCall",
            mapOf(
                "callId" to callId,
                "reason" to reason,
                "activeCallId" to active?.callId
            )
        )
        // The call is cleared only on a matching or blank id. With active "a", endCall("b") keeps
        // "a" but still stops the service, closes the screen and emits callEnded.
        if (callId.isNullOrBlank() || active?.callId == callId) {
            currentCall = null
        }
        IncomingCallService.stop(context.applicationContext)
        finishIncomingActivity()
        // Reports the requested callId, not the active one, so it may be null.
        emit(
            "callEnded",
            mapOf(
                "callId" to callId,
                "reason" to reason
            )
        )
    }

    fun forceEndAllCalls(context: Context, reason: String?) {
        logDiag("forceEndAllCalls", mapOf("reason" to reason, "activeCallId" to currentCall?.callId))
        // Clears without any id check; the event below carries a null callId.
        currentCall = null
        IncomingCallService.stop(context.applicationContext)
        finishIncomingActivity()
        emit(
            "callEnded",
            mapOf(
                "callId" to null,
                "reason" to reason
            )
        )
    }

    fun performUserAction(context: Context, action: String, callId: String?) {
        logDiag("performUserAction", mapOf("action" to action, "callId" to callId))
        when (action) {
            // The state changes first, then Dart gets accept and openCallUi, and only then is the
            // app brought forward.
            ACTION_ACCEPT -> {
                setCallConnecting(context, callId)
                emit("accept", mapOf("callId" to callId, "action" to action))
                emit("openCallUi", mapOf("callId" to callId))
                launchAppToForeground(context)
            }

            ACTION_DECLINE -> {
                // Emitted before endCall, so Dart receives decline ahead of the callEnded that
                // endCall emits.
                emit("decline", mapOf("callId" to callId, "action" to action))
                endCall(context, callId, "declined")
                launchAppToForeground(context)
            }
        }
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // The query exists only from Android 14 on; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.canUseFullScreenIntent()
    }

    fun requestFullScreenIntentPermission(activity: Activity) {
        // Settings open only on Android 14 and later, and only while permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || canUseFullScreenIntent(activity)) {
            return
        }

        // Opens this package's full-screen-intent settings page; NEW_TASK lets it start as a
        // separate task.
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:${activity.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun emit(type: String, payload: Map<String, Any?> = emptyMap()) {
        logDiag("emit", mapOf("type" to type, "payload" to payload))
        // Copies into a new map so "type" can be added without touching the caller's map; a
        // payload key named "type" is overwritten.
        val mapped = LinkedHashMap<String, Any?>(payload)
        mapped["type"] = type
        val sink = eventSink
        if (sink != null) {
            sink.success(mapped)
        } else {
            // Buffer until Flutter starts listening on the event channel.
            pendingEvents.add(mapped)
        }
    }

    private fun flushPendingEvents() {
        val sink = eventSink ?: return
        // Drains oldest first until empty, so Dart sees events in the order they were emitted.
        while (pendingEvents.isNotEmpty()) {
            sink.success(pendingEvents.removeAt(0))
        }
    }

    private fun finishIncomingActivity() {
        // Finishing runs on the UI thread; incomingActivity is read again there because it may be
        // unregistered before the block runs.
        incomingActivity?.runOnUiThread {
            incomingActivity?.finishAndRemoveTask()
        }
    }

    private fun launchAppToForeground(context: Context) {
        logDiag("launchAppToForeground", mapOf("callId" to currentCall?.callId))
        // Falls back to MainActivity when the package manager returns no launch intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses
        // an existing instance instead of stacking a new one.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        context.startActivity(launchIntent)
    }
}
