/*
 * Handles accept and decline broadcasts for an incoming call. Each one is forwarded, together with
 * its call id extra, to NativeCallBridgeStore.performUserAction with the matching action. Any
 * other action, or a null intent, is only logged.
 */
package com.draderen.draderen_flutter_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class IncomingCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // callId is null when the intent or the extra is missing, and it is passed on unchanged.
        val callId = intent?.getStringExtra(NativeCallBridgeStore.EXTRA_CALL_ID)
        Log.d(TAG_CALL_DIAG, "[IncomingActionReceiver] onReceive: action=${intent?.action}, callId=$callId")
        when (intent?.action) {
            ACTION_ACCEPT -> NativeCallBridgeStore.performUserAction(context, NativeCallBridgeStore.ACTION_ACCEPT, callId)
            ACTION_DECLINE -> NativeCallBridgeStore.performUserAction(context, NativeCallBridgeStore.ACTION_DECLINE, callId)
        }
    }

    companion object {
        /**
         * A sender must use these exact strings for onReceive to act. Any other action falls
         * through the when.
         */
        const val ACTION_ACCEPT = "com.draderen.draderen_flutter_app.action.ACCEPT_CALL"
        const val ACTION_DECLINE = "com.draderen.draderen_flutter_app.action.DECLINE_CALL"
        private const val TAG_CALL_DIAG = "DraderenCallDiag"
    }
}
