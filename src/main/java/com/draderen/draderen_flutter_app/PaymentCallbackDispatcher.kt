/*
 * Delivers event maps to a Flutter event sink on the main thread and keeps the latest event, so a
 * sink attached later still receives it. The payment dispatcher is a single shared instance of
 * this behaviour.
 */
package com.draderen.draderen_flutter_app

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * Hands payment results to Dart.
 */
object PaymentCallbackDispatcher : LatestEventDispatcher()

open class LatestEventDispatcher {
    private var eventSink: EventChannel.EventSink? = null
    private var lastEvent: Map<String, Any?>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posting to the main looper keeps attach and emit calls in order. A null sink detaches, and
     * lastEvent is replayed rather than cleared, so each newly attached sink gets it again.
     */
    fun attachSink(sink: EventChannel.EventSink?) {
        mainHandler.post {
            this.eventSink = sink
            val pending = lastEvent
            if (sink != null && pending != null) {
                sink.success(pending)
            }
        }
    }

    fun emit(event: Map<String, Any?>) {
        mainHandler.post {
            lastEvent = event
            eventSink?.success(event)
        }
    }
}
