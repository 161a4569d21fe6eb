/*
 * Answers one Flutter method-channel call with the install referrer string from Google Play. Every
 * path ends in finish, which replies exactly once, so callers get an empty string on a failure, an
 * error code, a disconnect or a 3000 ms timeout. An AtomicBoolean decides which of the racing
 * callbacks, or the timeout, wins.
 */
package com.draderen.draderen_flutter_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

object InstallReferrerBridge {
    const val CHANNEL = "com.draderen/install_referrer"
    private const val TAG = "InstallReferrer"

    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "getInstallReferrer") {
            result.notImplemented()
            return
        }

        val finished = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        var timeout: Runnable? = null
        var referrerClient: InstallReferrerClient? = null

        // compareAndSet lets only the first caller cancel the timeout, close the connection and
        // reply; later calls return. A null referrer is sent as an empty string.
        fun finish(value: String?) {
            if (!finished.compareAndSet(false, true)) return
            timeout?.let(mainHandler::removeCallbacks)
            try {
                referrerClient?.endConnection()
            } catch (exception: Exception) {
                Log.w(TAG, "close referrer connection failed", exception)
            }
            result.success(value.orEmpty())
        }

        val timeoutRunnable = Runnable {
            Log.w(TAG, "install referrer read timed out")
            finish("")
        }
        timeout = timeoutRunnable
        // If setup never reports back, the timeout on the main looper replies with an empty string
        // after 3 seconds.
        mainHandler.postDelayed(timeoutRunnable, 3000)

        try {
            val client = InstallReferrerClient.newBuilder(context).build()
            referrerClient = client
            // The listener may be called after the timeout has already replied; finish then
            // ignores it.
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            val response = client.installReferrer
                            finish(response?.installReferrer)
                        } else {
                            Log.w(TAG, "referrer responseCode=$responseCode")
                            finish("")
                        }
                    } catch (remoteException: RemoteException) {
                        Log.w(TAG, "read referrer failed", remoteException)
                        finish("")
                    }
                }

                // A disconnect before a reply yields an empty string; a disconnect after the reply
                // does nothing.
                override fun onInstallReferrerServiceDisconnected() {
                    finish("")
                }
            })
        } catch (exception: Exception) {
            Log.w(TAG, "install referrer unavailable", exception)
            finish("")
        }
    }
}
