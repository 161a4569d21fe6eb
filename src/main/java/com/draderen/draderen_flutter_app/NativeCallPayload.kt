/*
 * Carries one call's identifiers and display data between Flutter method-channel arguments and
 * Android intents. fromArguments and fromIntent clean up raw input the same way, and both return
 * null when there is no usable call id. toIntent writes the five plain fields back under the
 * NativeCallBridgeStore extra keys. It does not write extra or state, so a payload read back from
 * an intent has an empty extra map and the INCOMING state.
 */
package com.draderen.draderen_flutter_app

import android.content.Intent

data class NativeCallPayload(
    val callId: String,
    val handle: String,
    val displayName: String,
    val hasVideo: Boolean,
    val avatarUrl: String?,
    val extra: Map<String, Any?>,
    val state: NativeCallState = NativeCallState.INCOMING,
) {
    fun toIntent(intent: Intent): Intent {
        intent.putExtra(NativeCallBridgeStore.EXTRA_CALL_ID, callId)
        intent.putExtra(NativeCallBridgeStore.EXTRA_HANDLE, handle)
        intent.putExtra(NativeCallBridgeStore.EXTRA_DISPLAY_NAME, displayName)
        intent.putExtra(NativeCallBridgeStore.EXTRA_HAS_VIDEO, hasVideo)
        intent.putExtra(NativeCallBridgeStore.EXTRA_AVATAR_URL, avatarUrl)
        return intent
    }

    companion object {
        /**
         * Blank values fall back in a chain: for {callId: " 42 ", handle: ""}, the result has
         * callId "42", handle "unknown" and displayName "unknown". A missing or blank callId
         * returns null.
         */
        fun fromArguments(arguments: Map<*, *>?): NativeCallPayload? {
            val map = arguments ?: return null
            val callId = map["callId"]?.toString()?.trim().orEmpty()
            if (callId.isEmpty()) return null
            val handle = map["handle"]?.toString()?.trim().orEmpty().ifEmpty { "unknown" }
            val displayName = map["displayName"]?.toString()?.trim().orEmpty().ifEmpty { handle }
            // Only a real Boolean counts; a string "true" or a number gives false.
            val hasVideo = map["hasVideo"] as? Boolean ?: false
            val avatarUrl = map["avatarUrl"]?.toString()?.trim()?.ifEmpty { null }
            val extra = LinkedHashMap<String, Any?>()
            (map["extra"] as? Map<*, *>)?.forEach { (k, v) -> extra[k.toString()] = v }
            return NativeCallPayload(callId, handle, displayName, hasVideo, avatarUrl, extra)
        }

        fun fromIntent(intent: Intent?): NativeCallPayload? {
            intent ?: return null
            val callId = intent.getStringExtra(NativeCallBridgeStore.EXTRA_CALL_ID)?.trim().orEmpty()
            if (callId.isEmpty()) return null
            val handle = intent.getStringExtra(NativeCallBridgeStore.EXTRA_HANDLE)?.trim().orEmpty().ifEmpty { "unknown" }
            val displayName = intent.getStringExtra(NativeCallBridgeStore.EXTRA_DISPLAY_NAME)?.trim().orEmpty().ifEmpty { handle }
            val avatarUrl = intent.getStringExtra(NativeCallBridgeStore.EXTRA_AVATAR_URL)?.trim()?.ifEmpty { null }
            val hasVideo = intent.getBooleanExtra(NativeCallBridgeStore.EXTRA_HAS_VIDEO, false)
            return NativeCallPayload(callId, handle, displayName, hasVideo, avatarUrl, emptyMap())
        }
    }
}
