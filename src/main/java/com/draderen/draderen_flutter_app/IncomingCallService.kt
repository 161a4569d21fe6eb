/*
 * Shows a call's notification through three phases (incoming, connecting, connected) and keeps
 * this service in the foreground while it does. The companion helpers put the payload and an
 * action on an Intent and start the service. onStartCommand takes the payload from that Intent, or
 * from the call cached in NativeCallBridgeStore if the Intent has none. It sets the payload's
 * state for the phase, saves it back to the store and posts the notification. Every phase uses the
 * same notification ID, so each phase replaces the one before. On Android O and later,
 * ensureNotificationChannel must run before any of this, because every notification is posted to
 * CHANNEL_ID.
 */
package com.draderen.draderen_flutter_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class IncomingCallService : Service() {
    companion object {
        private const val TAG_CALL_DIAG = "DraderenCallDiag"
        private const val CHANNEL_ID = "draderen_native_call_silent"
        private const val CHANNEL_NAME = "Draderen 系统来电"
        private const val CHANNEL_DESCRIPTION = "用于原生全屏来电页与前台通话通知"
        /**
         * One ID is shared by the foreground notification and the fallback notification, so a
         * newer phase always replaces the older one.
         */
        private const val NOTIFICATION_ID = 952702

        private const val ACTION_SHOW_INCOMING =
            "com.draderen.draderen_flutter_app.action.SHOW_INCOMING"
        private const val ACTION_SHOW_CONNECTING =
            "com.draderen.draderen_flutter_app.action.SHOW_CONNECTING"
        private const val ACTION_SHOW_CONNECTED =
            "com.draderen.draderen_flutter_app.action.SHOW_CONNECTED"
        private const val ACTION_STOP = "com.draderen.draderen_flutter_app.action.STOP"

        /**
         * Channels exist only from Android O, so older versions return at once. An existing
         * channel is left as it is, which means the importance, lock-screen visibility and silence
         * below apply only when the channel is first created.
         */
        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(CHANNEL_ID)
            if (channel != null) return
            Log.d(TAG_CALL_DIAG, "[AndroidService] create notification channel: channelId=$CHANNEL_ID")
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = CHANNEL_DESCRIPTION
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // The channel is silent, so posting or updating these notifications never
                    // plays a sound.
                    setSound(null, null)
                }
            )
        }

        fun showIncoming(context: Context, payload: NativeCallPayload) {
            Log.d(TAG_CALL_DIAG, "[AndroidService] request showIncoming: callId=${payload.callId}")
            // startForegroundService obliges the service to call startForeground soon after it
            // starts; the matching branch of onStartCommand does this through
            // startForegroundCompat.
            ContextCompat.startForegroundService(
                context,
                payload.toIntent(Intent(context, IncomingCallService::class.java)).apply {
                    action = ACTION_SHOW_INCOMING
                }
            )
        }

        fun showConnecting(context: Context, payload: NativeCallPayload) {
            Log.d(TAG_CALL_DIAG, "[AndroidService] request showConnecting: callId=${payload.callId}")
            ContextCompat.startForegroundService(
                context,
                payload.toIntent(Intent(context, IncomingCallService::class.java)).apply {
                    action = ACTION_SHOW_CONNECTING
                }
            )
        }

        fun showConnected(context: Context, payload: NativeCallPayload) {
            Log.d(TAG_CALL_DIAG, "[AndroidService] request showConnected: callId=${payload.callId}")
            ContextCompat.startForegroundService(
                context,
                payload.toIntent(Intent(context, IncomingCallService::class.java)).apply {
                    action = ACTION_SHOW_CONNECTED
                }
            )
        }

        /**
         * Uses plain startService because the STOP branch never calls startForeground, so a
         * foreground start would have nothing to satisfy it.
         */
        fun stop(context: Context) {
            Log.d(TAG_CALL_DIAG, "[AndroidService] request stop")
            context.startService(
                Intent(context, IncomingCallService::class.java).apply {
                    action = ACTION_STOP
                }
            )
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDiag(
            "onStartCommand",
            linkedMapOf(
                "action" to intent?.action,
                "startId" to startId,
                "intentCallId" to intent?.getStringExtra(NativeCallBridgeStore.EXTRA_CALL_ID),
                "cachedCallId" to NativeCallBridgeStore.currentCall?.callId
            )
        )
        // A null Intent carries no action, so there is nothing to act on.
        if (intent == null) return START_NOT_STICKY

        when (intent.action) {
            ACTION_STOP -> {
                logDiag("stop requested")
                // STOP_FOREGROUND_REMOVE also removes the call notification when the service
                // leaves the foreground; one posted by the fallback is cancelled by its id.
                stopForeground(STOP_FOREGROUND_REMOVE)
                (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID)
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_SHOW_INCOMING -> {
                // If the Intent has no readable payload, the last cached call is reused. This lets
                // a phase change be sent without the call's details.
                val payload = NativeCallPayload.fromIntent(intent) ?: NativeCallBridgeStore.currentCall
                if (payload == null) {
                    logDiag("show incoming aborted: no payload")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The state is forced to match the action, whatever state the Intent or the cache
                // carried.
                val incomingPayload = payload.copy(state = NativeCallState.INCOMING)
                logDiag("show incoming", linkedMapOf("callId" to incomingPayload.callId, "displayName" to incomingPayload.displayName))
                // The store is updated before the notification is posted, so the next request that
                // falls back to the cache sees this phase.
                NativeCallBridgeStore.currentCall = incomingPayload
                startForegroundCompat(buildIncomingNotification(incomingPayload))
            }

            ACTION_SHOW_CONNECTING -> {
                val payload = NativeCallPayload.fromIntent(intent) ?: NativeCallBridgeStore.currentCall
                if (payload == null) {
                    logDiag("show connecting aborted: no payload")
                    stopSelf()
                    return START_NOT_STICKY
                }
                val connectingPayload = payload.copy(state = NativeCallState.CONNECTING)
                logDiag("show connecting", linkedMapOf("callId" to connectingPayload.callId, "displayName" to connectingPayload.displayName))
                NativeCallBridgeStore.currentCall = connectingPayload
                startForegroundCompat(buildOngoingNotification(connectingPayload, "正在接听…"))
            }

            ACTION_SHOW_CONNECTED -> {
                val payload = NativeCallPayload.fromIntent(intent) ?: NativeCallBridgeStore.currentCall
                if (payload == null) {
                    logDiag("show connected aborted: no payload")
                    stopSelf()
                    return START_NOT_STICKY
                }
                val connectedPayload = payload.copy(state = NativeCallState.CONNECTED)
                logDiag("show connected", linkedMapOf("callId" to connectedPayload.callId, "displayName" to connectedPayload.displayName))
                NativeCallBridgeStore.currentCall = connectedPayload
                startForegroundCompat(buildOngoingNotification(connectedPayload, "通话进行中"))
            }

            else -> Unit
        }

        // START_NOT_STICKY keeps the system from recreating the service after it kills it, so a
        // null Intent is not expected from a restart.
        return START_NOT_STICKY
    }

    /**
     * Tries to promote the service to the foreground. If that throws, the same notification is
     * posted as an ordinary one and the service stops, so the call still shows without a running
     * service. SecurityException is caught before RuntimeException, its superclass, so the two
     * failures get separate log lines.
     */
    private fun startForegroundCompat(notification: Notification) {
        logDiag(
            "startForegroundCompat",
            linkedMapOf(
                "sdk" to Build.VERSION.SDK_INT
            )
        )
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (securityException: SecurityException) {
            logDiag(
                "startForegroundCompat security fallback",
                linkedMapOf(
                    "sdk" to Build.VERSION.SDK_INT,
                    "error" to securityException.message
                )
            )
            showFallbackNotification(notification)
            stopSelf()
        } catch (runtimeException: RuntimeException) {
            logDiag(
                "startForegroundCompat runtime fallback",
                linkedMapOf(
                    "sdk" to Build.VERSION.SDK_INT,
                    "error" to runtimeException.message
                )
            )
            showFallbackNotification(notification)
            stopSelf()
        }
    }

    private fun showFallbackNotification(notification: Notification) {
        // The safe cast turns a missing manager into a logged skip instead of a crash.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager == null) {
            logDiag("showFallbackNotification skipped: manager unavailable")
            return
        }
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The request codes come from the call ID's hash: hash, hash*17+1 and hash*17+2 here, and
     * hash*17+3 in buildOngoingNotification. For a hash of 10 they are 10, 171, 172 and 173, so
     * the four PendingIntents of one call stay apart. Int overflow wraps silently, and the result
     * is still a valid request code.
     */
    private fun buildIncomingNotification(payload: NativeCallPayload): Notification {
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            payload.callId.hashCode(),
            payload.toIntent(Intent(this, IncomingCallActivity::class.java)).apply {
                // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                // reuses the call screen if it is already on top.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
            pendingIntentFlags()
        )

        val acceptPendingIntent = PendingIntent.getBroadcast(
            this,
            payload.callId.hashCode() * 17 + 1,
            payload.toIntent(Intent(this, IncomingCallActionReceiver::class.java)).apply {
                // Accept and decline go to the same receiver with the same payload extras, so only
                // the action tells them apart.
                action = IncomingCallActionReceiver.ACTION_ACCEPT
            },
            pendingIntentFlags()
        )

        val declinePendingIntent = PendingIntent.getBroadcast(
            this,
            payload.callId.hashCode() * 17 + 2,
            payload.toIntent(Intent(this, IncomingCallActionReceiver::class.java)).apply {
                action = IncomingCallActionReceiver.ACTION_DECLINE
            },
            pendingIntentFlags()
        )

        val title = payload.displayName
        val text = if (payload.hasVideo) {
            "$title 邀请你进行视频通话"
        } else {
            "$title 邀请你进行语音通话"
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Draderen 来电")
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setSound(null)
            .setFullScreenIntent(contentPendingIntent, true)
            .setContentIntent(contentPendingIntent)
            .addAction(0, "拒绝", declinePendingIntent)
            .addAction(0, "接听", acceptPendingIntent)
            .build()
    }

    private fun buildOngoingNotification(payload: NativeCallPayload, text: String): Notification {
        // Tapping the notification during the call opens MainActivity, and this Intent carries no
        // payload extras.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            payload.callId.hashCode() * 17 + 3,
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
            pendingIntentFlags()
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(payload.displayName)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .build()
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
     * FLAG_IMMUTABLE states the mutability that Android 12 and later require.
     */
    private fun pendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Callers pass linkedMapOf, so fields are logged in insertion order, for example
     * "onStartCommand: action=…, startId=3".
     */
    private fun logDiag(message: String, details: Map<String, Any?> = emptyMap()) {
        if (details.isEmpty()) {
            Log.d(TAG_CALL_DIAG, "[AndroidService] $message")
        } else {
            Log.d(
                TAG_CALL_DIAG,
                "[AndroidService] $message: ${details.entries.joinToString(", ") { "${it.key}=${it.value}" }}"
            )
        }
    }
}
